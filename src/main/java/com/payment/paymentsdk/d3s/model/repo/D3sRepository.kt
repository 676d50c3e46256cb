package com.payment.paymentsdk.d3s.model.repo

import com.payment.paymentsdk.sharedclasses.utils.SdkServiceUtils

/**
 * Reads a transaction back by its reference once its redirect page is done.
 */
class D3sRepository(private val service: SdkServiceUtils) {
    suspend fun query(profileId: String?, tranRef: String?) =
        service.send(SdkServiceUtils.PAYMENT_QUERY, service.json(mapOf("profileId" to profileId, "tranRef" to tranRef)))
}
