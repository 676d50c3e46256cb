/*
 * The billing address an app passes in; it parcels through the base class in one field order,
 * reads back through read, and maps into the gateway's customer details.
 */
package com.payment.paymentsdk.integrationmodels

import android.os.Parcel
import android.os.Parcelable
import com.payment.paymentsdk.sharedclasses.base.BaseBillingShippingDetails
import com.payment.paymentsdk.sharedclasses.model.request.CustomerDetails

/**
 * The parameter order (city, countryCode, email, name, phone, state, addressLine, zip) matches the
 * base class's write order, which lets ::PaymentSdkBillingDetails be handed to read.
 */
data class PaymentSdkBillingDetails(
    override var city: String? = null,
    override var countryCode: String? = null,
    override var email: String? = null,
    override var name: String? = null,
    override var phone: String? = null,
    override var state: String? = null,
    override var addressLine: String? = null,
    override var zip: String? = null
) : BaseBillingShippingDetails() {
    companion object CREATOR : Parcelable.Creator<PaymentSdkBillingDetails> {
        /**
         * The constructor reference's eight string parameters are filled positionally from the
         * parcel.
         */
        override fun createFromParcel(parcel: Parcel) = read(parcel, ::PaymentSdkBillingDetails)

        override fun newArray(size: Int): Array<PaymentSdkBillingDetails?> = arrayOfNulls(size)
    }
}

/**
 * The payer as the gateway receives it; name replaces the billing name when given.
 */
fun PaymentSdkBillingDetails.customerDetails(ip: String?, name: String? = this.name) =
    CustomerDetails(name, email, phone, addressLine, city, state, countryCode, zip, ip)
