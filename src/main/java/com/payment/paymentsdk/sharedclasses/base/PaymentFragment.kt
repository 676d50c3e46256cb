package com.payment.paymentsdk.sharedclasses.base

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import com.payment.paymentsdk.PaymentInProgressListener
import com.payment.paymentsdk.helper.utilities.DeviceInfoProvider
import com.payment.paymentsdk.integrationmodels.PaymentSdkError
import com.payment.paymentsdk.sharedclasses.interfaces.ActivityReturnResult
import com.payment.paymentsdk.sharedclasses.model.response.ErrorResponseBody
import com.payment.paymentsdk.sharedclasses.model.response.TransactionResponseBody
import com.payment.paymentsdk.sharedclasses.model.response.toPaymentSdkTransactionDetails

open class PaymentFragment : Fragment(), PaymentInProgressListener {
    /**
     * The activity is looked up on first use of deviceInfoProvider, so that first use must happen
     * while the fragment is attached.
     */
    val deviceInfoProvider: DeviceInfoProvider by lazy(::createDeviceInfoProvider)
    /**
     * Starts true, so the fragment counts as mid-payment until a return, cancel or reset method
     * clears it.
     */
    private var paymentInProgress: Boolean = true

    private fun createDeviceInfoProvider() = DeviceInfoProvider(requireActivity())

    fun resetPaymentInProgress() {
        paymentInProgress = false
        (activity as? PaymentInProgressListener)?.setPaymentInProgress(false)
    }

    fun startPaymentInProgress() {
        paymentInProgress = true
        (activity as? PaymentInProgressListener)?.setPaymentInProgress(true)
    }

    /**
     * A payment screen's view is up: its payment is in progress from here on.
     */
    fun onBaseViewCreated() {
        startPaymentInProgress()
    }

    /**
     * Clears every field error shown in this fragment's view.
     */
    fun hideError() {
        view?.let(::clearErrors)
    }

    private fun clearErrors(v: View) {
        if (v is TextView) v.error = null
        if (v is ViewGroup) v.children.forEach(::clearErrors)
    }


    /**
     * Updates only the local flag and does not notify the activity, unlike startPaymentInProgress
     * and resetPaymentInProgress.
     */
    final override fun setPaymentInProgress(inProgress: Boolean) {
        paymentInProgress = inProgress
    }

    /**
     * Returns transaction finished to the caller
     * */
    fun returnPaymentResult(response: TransactionResponseBody) {
        (requireActivity() as ActivityReturnResult).returnPaymentFinishedToTheCaller(
            response.toPaymentSdkTransactionDetails()
        )
        // The host activity must implement ActivityReturnResult. The flag is cleared only after
        // the result has been handed over.
        paymentInProgress = false
        (activity as? PaymentInProgressListener)?.setPaymentInProgress(false)
    }

    /**
     * Returns that an error has occurred to the caller
     * */
    fun returnError(errorResp: ErrorResponseBody?) {
        (requireActivity() as ActivityReturnResult).returnErrorToTheCaller(
            PaymentSdkError(errorResp?.code?.toIntOrNull(), errorResp?.msg, errorResp?.trace)
        )
        paymentInProgress = false
        (activity as? PaymentInProgressListener)?.setPaymentInProgress(false)
    }


    /**
     * Validation errors are reported with code -1 and no trace.
     */
    fun returnValidationError(validationMsg: String) {
        (requireActivity() as ActivityReturnResult).returnErrorToTheCaller(
            PaymentSdkError(-1, validationMsg, null))
        paymentInProgress = false
        (activity as? PaymentInProgressListener)?.setPaymentInProgress(false)
    }

    /**
     * Returns that the transaction is cancelled to the caller
     * */
    fun cancelPayment() {
        (requireActivity() as ActivityReturnResult).returnCancelToTheCaller()
        paymentInProgress = false
        (activity as? PaymentInProgressListener)?.setPaymentInProgress(false)
    }

}
