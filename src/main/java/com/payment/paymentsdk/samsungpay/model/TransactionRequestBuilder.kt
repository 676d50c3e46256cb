/*
 * Builds the Samsung Pay request body from the configuration plus a transaction id and device info
 * set through chained with-calls. build reads the configuration when it is called, and it needs
 * both with-calls made first, since values never set go out as null.
 */
package com.payment.paymentsdk.samsungpay.model

import com.payment.paymentsdk.integrationmodels.PaymentSdkConfigurationDetails
import com.payment.paymentsdk.integrationmodels.customerDetails
import com.payment.paymentsdk.integrationmodels.toShippingDetails
import com.payment.paymentsdk.sharedclasses.model.request.PtDeviceInfo
import com.payment.paymentsdk.sharedclasses.model.request.TransactionRequestBody

/**
 * A Samsung Pay request: the configuration's cart and payer, and the transaction id that the
 * payer's wallet gave the app.
 */
internal class TransactionRequestBuilder(private val ptConfigData: PaymentSdkConfigurationDetails) {
    /**
     * Stays null until withTransactionId is called.
     */
    private var transactionId: String? = null
    private var deviceInfo: PtDeviceInfo? = null

    fun withTransactionId(transactionId: String?) = apply { this.transactionId = transactionId }

    fun withDeviceInfo(deviceInfo: PtDeviceInfo?) = apply { this.deviceInfo = deviceInfo }

    /**
     * customer comes from the billing details with the billing name, and is null when billing
     * details are null; shipping is likewise null without shipping details.
     */
    fun build() = TransactionRequestBody(
        callBack = ptConfigData.callback,
        tranTotal = ptConfigData.amount,
        authCurrency = ptConfigData.currencyCode,
        tranDesc = ptConfigData.cartDescription,
        cartId = ptConfigData.cartId,
        customer = ptConfigData.billingDetails?.customerDetails(ptConfigData.customerIp),
        tranLanguage = ptConfigData.locale.toString(),
        profileId = ptConfigData.profileId,
        shipping = ptConfigData.shippingDetails?.toShippingDetails(),
        tranClass = ptConfigData.transactionClass,
        tranType = ptConfigData.transactionType,
        deviceInfo = deviceInfo,
        transactionId = transactionId
    )
}
