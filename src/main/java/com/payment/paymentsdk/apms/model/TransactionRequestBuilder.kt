/*
 * Builds the request body for an alternative payment transaction from the SDK configuration, plus
 * the device info and payment method names set on the builder. Callers chain setDeviceInfo and
 * setApmNames, then call build. The build call copies the configuration at that moment and
 * converts billing, shipping, discount and approval details through extension converters, so both
 * setters must run before it.
 */
package com.payment.paymentsdk.apms.model

import com.payment.paymentsdk.integrationmodels.PaymentSdkApms
import com.payment.paymentsdk.integrationmodels.PaymentSdkConfigurationDetails
import com.payment.paymentsdk.integrationmodels.customerDetails
import com.payment.paymentsdk.integrationmodels.getName
import com.payment.paymentsdk.integrationmodels.toCardApproval
import com.payment.paymentsdk.integrationmodels.toCardDiscounts
import com.payment.paymentsdk.integrationmodels.toShippingDetails
import com.payment.paymentsdk.sharedclasses.model.request.PtDeviceInfo
import com.payment.paymentsdk.sharedclasses.model.request.TransactionRequestBody

internal class TransactionRequestBuilder(
    private val configDetails: PaymentSdkConfigurationDetails,
) {

    private var deviceInfo: PtDeviceInfo? = null
    /**
     * Starts as an empty list, and setApmNames replaces it. A null argument to setApmNames leaves
     * this null rather than empty.
     */
    private var apmNames: List<String?>? = listOf()

    fun setDeviceInfo(deviceInfo: PtDeviceInfo?) = apply {
        this.deviceInfo = deviceInfo
    }

    /**
     * Optional sections (customer, shipping, discounts, approval) become null through safe calls
     * when the matching configuration value is null.
     */
    fun build(): TransactionRequestBody {
        val amount = configDetails.amount
        val currency = configDetails.currencyCode
        val cartId = configDetails.cartId
        val tranDesc = configDetails.cartDescription
        val tranClass = configDetails.transactionClass
        val tranType = configDetails.transactionType
        val tranLocale = configDetails.locale.toString()
        val profileId = configDetails.profileId
        val callback = configDetails.callback
        // Customer details merge the billing details with customerIp, so with no billing details
        // the customer is null even when an IP is set.
        val customer = configDetails.billingDetails?.customerDetails(configDetails.customerIp)
        val shippingDetails = configDetails.shippingDetails?.toShippingDetails()
        val cardDiscounts = configDetails.cardDiscount?.map { it.toCardDiscounts() }
        val cardApproval = configDetails.cardApproval?.toCardApproval()
        // The first ten arguments are positional, so their order must follow the constructor. The
        // second one is always passed as null.
        return TransactionRequestBody(
            callback,
            null,
            apmNames,
            amount,
            currency,
            tranDesc,
            cartId,
            customer,
            tranLocale,
            profileId,
            shipping = shippingDetails,
            tranClass = tranClass,
            tranType = tranType,
            deviceInfo = deviceInfo,
            cardDiscount = cardDiscounts,
            cardApproval = cardApproval
        )
    }

    /**
     * Each selected method becomes its name through getName. A null list stores null.
     */
    fun setApmNames(apmNames: List<PaymentSdkApms>?): TransactionRequestBuilder {
        this.apmNames = apmNames?.map { it.getName() }
        return this
    }
}
