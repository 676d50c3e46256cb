/*
 * Lets a payment screen tell its host when a payment starts or stops.
 */
package com.payment.paymentsdk

interface PaymentInProgressListener {
    fun setPaymentInProgress(inProgress: Boolean)
}
