package com.payment.paymentsdk.creditcard.view.customs

import android.content.Context
import android.util.AttributeSet
import androidx.lifecycle.LifecycleOwner
import com.payment.paymentsdk.R
import com.payment.paymentsdk.integrationmodels.PaymentSdkBillingDetails

/**
 * The billing section. Its name field shows, and is required, only when the billing name is not
 * linked to the card holder's name.
 */
class ExpandableBillingInfo @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ExpandableDetailsView(context, attrs, R.string.payment_sdk_billing_details) {

    private var nameRequired = false

    fun setBillingDetails(details: PaymentSdkBillingDetails?, owner: LifecycleOwner, onCountryClick: () -> Unit) =
        bind(details, owner, onCountryClick)

    fun setLinkBillingName(notLinked: Boolean) {
        nameRequired = notLinked
        showName(notLinked)
    }

    val billingDetails: PaymentSdkBillingDetails get() = read(PaymentSdkBillingDetails())

    /** A hidden section passes. */
    fun isValid(): Boolean = visibility != VISIBLE || validate(billingDetails, false, nameRequired)
}
