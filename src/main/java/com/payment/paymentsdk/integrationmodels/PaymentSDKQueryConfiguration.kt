/*
 * Holds the keys, country code, profile and transaction reference for a transaction query, and
 * carries them between Android components as a Parcelable. writeToParcel writes the five strings
 * in constructor order, and CREATOR reads them back in that same order.
 */
package com.payment.paymentsdk.integrationmodels

import android.os.Parcel
import android.os.Parcelable

data class PaymentSDKQueryConfiguration(
    var serverKey: String,
    var clientKey: String,
    var merchantCountryCode: String,
    var profileID: String,
    var transactionReference: String
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(serverKey)
        dest.writeString(clientKey)
        dest.writeString(merchantCountryCode)
        dest.writeString(profileID)
        dest.writeString(transactionReference)
    }

    companion object CREATOR : Parcelable.Creator<PaymentSDKQueryConfiguration> {
        /**
         * The reads must follow the write order exactly, or fields get swapped; a null string
         * makes !! throw NullPointerException.
         */
        override fun createFromParcel(parcel: Parcel): PaymentSDKQueryConfiguration {
            return PaymentSDKQueryConfiguration(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<PaymentSDKQueryConfiguration?> {
            return arrayOfNulls(size)
        }
    }
}
