/*
 * A saved card's two strings parcel in one fixed order, masked number first and card type second,
 * and are read back in that order.
 */
package com.payment.paymentsdk.save_cards.entities

import android.os.Parcel
import android.os.Parcelable

/**
 * A card the payer saved before: its masked number and its type (e.g. "visa").
 */
data class PaymentSDKSavedCardInfo(val maskedCard: String?, val cardType: String?) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(maskedCard)
        dest.writeString(cardType)
    }

    companion object CREATOR : Parcelable.Creator<PaymentSDKSavedCardInfo> {
        /**
         * Reads positionally, so the order must match writeToParcel.
         */
        override fun createFromParcel(parcel: Parcel) = PaymentSDKSavedCardInfo(parcel.readString(), parcel.readString())

        override fun newArray(size: Int): Array<PaymentSDKSavedCardInfo?> = arrayOfNulls(size)
    }
}
