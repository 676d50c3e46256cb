package com.payment.paymentsdk.sharedclasses.interfaces

import com.payment.paymentsdk.integrationmodels.PaymentSdkError
import com.payment.paymentsdk.integrationmodels.PaymentSdkTransactionDetails

/**
 * How a payment screen hands its outcome to the activity that returns it to the app.
 */
interface ActivityReturnResult {
    fun returnPaymentFinishedToTheCaller(details: PaymentSdkTransactionDetails)
    fun returnErrorToTheCaller(error: PaymentSdkError)
    fun returnCancelToTheCaller()
}
