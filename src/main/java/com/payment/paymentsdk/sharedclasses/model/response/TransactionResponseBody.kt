/*
 * Holds the shapes Gson reads back from the gateway. SdkServiceUtils.read parses
 * TransactionResponseBody from successful answers and ErrorResponseBody from the rest. The
 * extension at the end flattens a response into the integration model handed to the app.
 */
package com.payment.paymentsdk.sharedclasses.model.response

import com.google.gson.annotations.SerializedName
import com.payment.paymentsdk.integrationmodels.PaymentSdkTransactionDetails

/**
 * The gateway's answer: a finished transaction (paymentResult), or a page to open first
 * (redirectUrl, and the URL it returns to).
 */
data class TransactionResponseBody(
    val tranRef: String? = null,
    val tranType: String? = null,
    val cartId: String? = null,
    val cartDescription: String? = null,
    val cartCurrency: String? = null,
    val cartAmount: String? = null,
    val token: String? = null,
    val redirectUrl: String? = null,
    @SerializedName("return") val returnX: String? = null,
    val paymentResult: PaymentResult? = null,
    val paymentInfo: PaymentInfo? = null
)

/**
 * responseStatus holds the gateway's verdict letter, which the tests read as "A" for approved and
 * "D" for declined.
 */
data class PaymentResult(val responseStatus: String?, val responseCode: String?, val responseMessage: String?)

data class PaymentInfo(val cardType: String?, val paymentDescription: String?)

/**
 * read keeps an error body only when code is non-null; a body without a code becomes Cancelled.
 */
data class ErrorResponseBody(val code: String?, val msg: String?, val trace: String? = null)

/**
 * Passes values by position, so this order must match the PaymentSdkTransactionDetails
 * constructor. A missing paymentResult or paymentInfo yields nulls in its slots rather than
 * failing.
 */
fun TransactionResponseBody.toPaymentSdkTransactionDetails() = PaymentSdkTransactionDetails(
    tranRef, tranType, cartId, cartDescription, cartCurrency, cartAmount, token,
    paymentResult?.responseStatus, paymentResult?.responseCode, paymentResult?.responseMessage,
    paymentInfo?.cardType, paymentInfo?.paymentDescription
)
