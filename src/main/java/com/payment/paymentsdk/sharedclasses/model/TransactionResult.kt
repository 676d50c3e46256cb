package com.payment.paymentsdk.sharedclasses.model

import com.payment.paymentsdk.sharedclasses.model.response.ErrorResponseBody
import com.payment.paymentsdk.sharedclasses.model.response.TransactionResponseBody

/**
 * What a repository makes of one request: a finished transaction, a page to open first, the
 * gateway's error, the network down (NetworkError) or an answer that can't be read (Cancelled).
 */
sealed class TransactionResult {
    data class Success(val value: TransactionResponseBody) : TransactionResult()
    data class Failure(val value: TransactionResponseBody) : TransactionResult()
    data class Error(val value: ErrorResponseBody) : TransactionResult()
    data object Cancelled : TransactionResult()
    data object NetworkError : TransactionResult()
}
