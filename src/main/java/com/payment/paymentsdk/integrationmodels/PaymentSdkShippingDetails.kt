/*
 * The shipping address an app passes in; it parcels like billing details through the base class
 * and maps into the gateway's ShippingDetails.
 */
package com.payment.paymentsdk.integrationmodels

import android.os.Parcel
import android.os.Parcelable
import com.payment.paymentsdk.sharedclasses.base.BaseBillingShippingDetails
import com.payment.paymentsdk.sharedclasses.model.request.ShippingDetails

/**
 * Its parameter order matches the base class's write order, which lets the constructor reference
 * be handed to read.
 */
data class PaymentSdkShippingDetails(
    override var city: String? = null,
    override var countryCode: String? = null,
    override var email: String? = null,
    override var name: String? = null,
    override var phone: String? = null,
    override var state: String? = null,
    override var addressLine: String? = null,
    override var zip: String? = null
) : BaseBillingShippingDetails() {
    companion object CREATOR : Parcelable.Creator<PaymentSdkShippingDetails> {
        override fun createFromParcel(parcel: Parcel) = read(parcel, ::PaymentSdkShippingDetails)

        override fun newArray(size: Int): Array<PaymentSdkShippingDetails?> = arrayOfNulls(size)
    }
}

/**
 * Unlike the billing mapping, it takes no IP and no name override.
 */
fun PaymentSdkShippingDetails.toShippingDetails() =
    ShippingDetails(name, email, phone, addressLine, city, state, countryCode, zip)
