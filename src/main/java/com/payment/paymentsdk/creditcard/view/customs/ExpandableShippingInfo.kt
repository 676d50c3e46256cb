/*
 * Shipping section that records whether validation is forced and reads its fields into a
 * PaymentSdkShippingDetails.
 */
package com.payment.paymentsdk.creditcard.view.customs

import android.content.Context
import android.util.AttributeSet
import androidx.lifecycle.LifecycleOwner
import com.payment.paymentsdk.R
import com.payment.paymentsdk.integrationmodels.PaymentSdkShippingDetails

/**
 * The shipping section, checked only when the configuration forces shipping validation.
 */
class ExpandableShippingInfo @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ExpandableDetailsView(context, attrs, R.string.payment_sdk_shipping_details) {

    private var forceValidation = false

    fun setShippingDetails(
        details: PaymentSdkShippingDetails?,
        owner: LifecycleOwner,
        forceValidation: Boolean?,
        onCountryClick: () -> Unit
    ) {
        // A null flag counts as not forced, so isValid then passes without checking.
        this.forceValidation = forceValidation == true
        bind(details, owner, onCountryClick)
    }

    val shippingDetails: PaymentSdkShippingDetails get() = read(PaymentSdkShippingDetails())

    /** A hidden or unforced section passes. */
    fun isValid(): Boolean = visibility != VISIBLE || !forceValidation || validate(shippingDetails, true, false)
}
