package com.payment.paymentsdk.sharedclasses.base

import android.os.Parcel
import android.os.Parcelable

/**
 * The fields that billing and shipping details share, as DetailsValidator reads them, and their
 * parcel layout.
 */
abstract class BaseBillingShippingDetails : Parcelable {
    abstract var name: String?
    abstract var email: String?
    abstract var phone: String?
    abstract var countryCode: String?
    abstract var city: String?
    abstract var state: String?
    abstract var addressLine: String?
    abstract var zip: String?

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        listOf(city, countryCode, email, name, phone, state, addressLine, zip).forEach { dest.writeString(it) }
    }

    companion object {
        /** Reads the fields in writeToParcel's order into make, a subclass's constructor. */
        fun <T> read(
            parcel: Parcel,
            make: (String?, String?, String?, String?, String?, String?, String?, String?) -> T
        ): T = make(
            parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
            parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString()
        )
    }
}
