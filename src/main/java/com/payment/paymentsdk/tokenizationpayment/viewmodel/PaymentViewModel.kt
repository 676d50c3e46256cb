/*
 * Submits a tokenized payment transaction and exposes its outcome as LiveData for the UI to
 * observe. The caller first builds a request body from configuration details with
 * buildRequestBody, then passes it to submitTransaction. That call runs the repository request in
 * the view model's coroutine scope and raises the inherited loading flag around it. It then routes
 * each result kind to one observable: success and failure bodies to their own LiveData, and
 * errors, network errors and cancellation to event fields from the base class.
 */
package com.payment.paymentsdk.tokenizationpayment.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.payment.paymentsdk.helper.base.BaseViewModel
import com.payment.paymentsdk.integrationmodels.PaymentSdkConfigurationDetails
import com.payment.paymentsdk.sharedclasses.model.TransactionResult
import com.payment.paymentsdk.sharedclasses.model.request.TransactionRequestBody
import com.payment.paymentsdk.sharedclasses.model.response.TransactionResponseBody
import com.payment.paymentsdk.tokenizationpayment.model.TransactionRequestBuilder
import com.payment.paymentsdk.tokenizationpayment.model.repo.TokenizationRepository
import kotlinx.coroutines.launch

internal class PaymentViewModel(
    private val repository: TokenizationRepository
) : BaseViewModel() {

    /**
     * For Success and Failure Result of the transaction
     */
    val successData = MutableLiveData<TransactionResponseBody>()
    val failureData = MutableLiveData<TransactionResponseBody>()
    /**
     * To submit the transaction through the repository
     */
    fun submitTransaction(body: TransactionRequestBody) {
        viewModelScope.launch {
            // Loading is set before the suspending repository call and cleared once it returns,
            // before any result is published, so observers see loading end before the outcome
            // arrives.
            loadingState.value = true
            val result = repository.submitTransaction(body)
            loadingState.value = false
            when (result) {
                is TransactionResult.Success -> {
                    successData.value = result.value
                }

                is TransactionResult.Failure -> {
                    // Failure still carries a response body, unlike NetworkError and Cancelled,
                    // which only raise a boolean event.
                    failureData.value = result.value
                }

                is TransactionResult.Error -> {
                    errorEvents.value = result.value
                }

                TransactionResult.NetworkError -> networkErrorEvents.value = true

                TransactionResult.Cancelled -> {
                    cancelEvents.value = true
                }
            }
        }
    }

    /**
     * To build request body
     */
    fun buildRequestBody(ptConfigData: PaymentSdkConfigurationDetails): TransactionRequestBody {
        // The token becomes reference one, the token format reference two and the transaction
        // reference reference three; device info comes from the base class.
        return TransactionRequestBuilder(ptConfigData)
            .withReferenceOne(ptConfigData.token)
            .withDeviceInfo(deviceInfo)
            .withReferenceTwo(ptConfigData.tokenFormat)
            .withReferenceThree(ptConfigData.transactionReference)
            .build()
    }
}
