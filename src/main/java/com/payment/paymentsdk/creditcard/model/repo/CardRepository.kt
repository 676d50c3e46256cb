/*
 * Sends a transaction body as a payment request, with the same injected service both serialising
 * and sending it.
 */
package com.payment.paymentsdk.creditcard.model.repo

import com.payment.paymentsdk.sharedclasses.model.request.TransactionRequestBody
import com.payment.paymentsdk.sharedclasses.utils.SdkServiceUtils

class CardRepository(private val service: SdkServiceUtils) {
    suspend fun submit(body: TransactionRequestBody) = service.send(SdkServiceUtils.PAYMENT_REQUEST, service.json(body))
}
