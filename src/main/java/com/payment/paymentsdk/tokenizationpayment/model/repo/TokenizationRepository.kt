/*
 * Serialises a request body, encrypts the JSON with the injected AesRequestEncryptor, and posts it
 * to the payment request path through SdkServiceUtils.
 */
package com.payment.paymentsdk.tokenizationpayment.model.repo

import com.payment.paymentsdk.helper.AppConfig
import com.payment.paymentsdk.helper.extensions.toJson
import com.payment.paymentsdk.sharedclasses.model.request.TransactionRequestBody
import com.payment.paymentsdk.sharedclasses.utils.AesRequestEncryptor
import com.payment.paymentsdk.sharedclasses.utils.SdkServiceUtils

/**
 * Sends recurring (tokenised) requests encrypted with the client key.
 */
internal class TokenizationRepository(private val encryptor: AesRequestEncryptor) {
    /**
     * AppConfig.apiKey is read on each call, so it must be set beforehand. If encrypt returns
     * null, !! throws before any request is sent.
     */
    suspend fun submitTransaction(body: TransactionRequestBody) =
        SdkServiceUtils(AppConfig.apiKey).send(SdkServiceUtils.PAYMENT_REQUEST, encryptor.encrypt(body.toJson())!!)
}
