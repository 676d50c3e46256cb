/*
 * Carries one payment's configuration between screens as a Parcelable. writeToParcel writes each
 * field in one fixed sequence and createFromParcel reads them back positionally into the
 * constructor. Strings use writeString, nullable numbers and booleans use writeValue so nulls
 * survive, nested details use their own Parcelable, and enums travel as their names. Adding,
 * removing or reordering a field needs the same change in both methods, or every later field is
 * read from the wrong slot.
 */
package com.payment.paymentsdk.integrationmodels

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import com.payment.paymentsdk.save_cards.entities.PaymentSDKSavedCardInfo

/**
 * Everything an app gives the SDK for one payment: the merchant's keys, the cart, the payer and
 * the options of the payment screens.
 */
data class PaymentSdkConfigurationDetails(
    var profileId: String? = null,
    var serverKey: String? = null,
    var clientKey: String? = null,
    var amount: Double? = null,
    var currencyCode: String? = null,
    var cartId: String? = null,
    var cartDescription: String? = null,
    var transactionClass: String? = "ecom",
    var transactionType: String? = "sale",
    var locale: String? = "en",
    var callback: String? = null,
    var customerIp: String? = null,
    var merchantCountry: String? = null,
    var billingDetails: PaymentSdkBillingDetails? = null,
    var shippingDetails: PaymentSdkShippingDetails? = null,
    var cardDiscount: List<PaymentSdkCardDiscount>? = null,
    var cardApproval: PaymentSdkCardApproval? = null,
    var alternativePaymentMethods: List<PaymentSdkApms>? = null,
    var savedCardInfo: PaymentSDKSavedCardInfo? = null,
    var token: String? = null,
    var tokenFormat: String? = null,
    var tokeniseType: PaymentSdkTokenise? = PaymentSdkTokenise.NONE,
    var transactionReference: String? = null,
    var request3DS: Boolean = false,
    var digitalProduct: Boolean = false,
    var linkBillingNameWithCardHolderName: Boolean? = true,
    var showBillingInfo: Boolean = false,
    var showShippingInfo: Boolean = false,
    var forceShippingInfoValidation: Boolean = false,
    var hideCardScanner: Boolean? = false,
    var screenTitle: String? = null,
    var logoBitmap: Bitmap? = null,
    var logoUrl: String? = null,
    var pluginName: String? = null,
    var pluginVersion: String? = null
) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * The write order here must match the read order in createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        listOf(profileId, serverKey, clientKey).forEach { dest.writeString(it) }
        // writeValue keeps a null amount distinct from 0.0; readValue gives back a Double or null.
        dest.writeValue(amount)
        listOf(currencyCode, cartId, cartDescription, transactionClass, transactionType, locale, callback, customerIp,
            merchantCountry).forEach { dest.writeString(it) }
        dest.writeParcelable(billingDetails, flags)
        dest.writeParcelable(shippingDetails, flags)
        // A null list is written as a count of -1, which createTypedArrayList reads back as null.
        dest.writeTypedList(cardDiscount)
        dest.writeParcelable(cardApproval, flags)
        // Enums are written as a list of their names, for example [STC_PAY] becomes ["STC_PAY"],
        // and turned back with valueOf; a name that no constant has would throw
        // IllegalArgumentException.
        dest.writeValue(alternativePaymentMethods?.map { it.name })
        dest.writeParcelable(savedCardInfo, flags)
        // tokeniseType is written as its name or null, and read back with valueOf only when
        // non-null.
        listOf(token, tokenFormat, tokeniseType?.name, transactionReference).forEach { dest.writeString(it) }
        // All seven flags use writeValue; on reading, the non-null ones such as request3DS are
        // cast to Boolean and the nullable ones to Boolean?.
        listOf(request3DS, digitalProduct, linkBillingNameWithCardHolderName, showBillingInfo, showShippingInfo,
            forceShippingInfoValidation, hideCardScanner).forEach { dest.writeValue(it) }
        dest.writeString(screenTitle)
        dest.writeParcelable(logoBitmap, flags)
        listOf(logoUrl, pluginName, pluginVersion).forEach { dest.writeString(it) }
    }

    companion object CREATOR : Parcelable.Creator<PaymentSdkConfigurationDetails> {
        /**
         * This class's loader is handed to readValue and readParcelable so that the SDK's own
         * Parcelable classes can be resolved.
         */
        private val loader = PaymentSdkConfigurationDetails::class.java.classLoader

        /**
         * UNCHECKED_CAST covers the cast to List<String>; DEPRECATION covers readParcelable taking
         * only a ClassLoader.
         */
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        override fun createFromParcel(parcel: Parcel) = PaymentSdkConfigurationDetails(
            parcel.readString(), parcel.readString(), parcel.readString(),
            parcel.readValue(loader) as Double?,
            parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
            parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
            parcel.readParcelable(loader),
            parcel.readParcelable(loader),
            parcel.createTypedArrayList(PaymentSdkCardDiscount),
            parcel.readParcelable(loader),
            (parcel.readValue(loader) as List<String>?)?.map { PaymentSdkApms.valueOf(it) },
            parcel.readParcelable(loader),
            parcel.readString(), parcel.readString(),
            parcel.readString()?.let { PaymentSdkTokenise.valueOf(it) },
            parcel.readString(),
            parcel.readValue(loader) as Boolean, parcel.readValue(loader) as Boolean,
            parcel.readValue(loader) as Boolean?, parcel.readValue(loader) as Boolean,
            parcel.readValue(loader) as Boolean, parcel.readValue(loader) as Boolean,
            parcel.readValue(loader) as Boolean?,
            parcel.readString(),
            parcel.readParcelable(loader),
            parcel.readString(), parcel.readString(), parcel.readString()
        )

        override fun newArray(size: Int): Array<PaymentSdkConfigurationDetails?> = arrayOfNulls(size)
    }
}
