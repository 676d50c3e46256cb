package com.payment.paymentsdk.integrationmodels

/**
 * A finished transaction as the app gets it back; responseStatus "A" is approved.
 */
data class PaymentSdkTransactionDetails(
    val transactionReference: String?,
    val transactionType: String?,
    val cartID: String?,
    val cartDescription: String?,
    val cartCurrency: String?,
    val cartAmount: String?,
    val token: String?,
    val responseStatus: String?,
    val responseCode: String?,
    val responseMessage: String?,
    val cardType: String?,
    val paymentDescription: String?
)
