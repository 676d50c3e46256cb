/*
 * Sends one payment request, its body as JSON, to the service's payment-request endpoint.
 */
package com.payment.paymentsdk.samsungpay.model.repo

import com.payment.paymentsdk.sharedclasses.model.request.TransactionRequestBody
import com.payment.paymentsdk.sharedclasses.utils.SdkServiceUtils

internal class TransactionRepository(private val service: SdkServiceUtils) {
    suspend fun execute(body: TransactionRequestBody) = service.send(SdkServiceUtils.PAYMENT_REQUEST, service.json(body))
}
