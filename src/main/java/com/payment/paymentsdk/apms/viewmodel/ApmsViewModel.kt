/*
 * Builds and submits an alternative-payment-method transaction. buildTransactionRequest puts
 * together a request body from the configuration, its alternativePaymentMethods list and the
 * deviceInfo inherited from BaseViewModel. submitTransaction sends that body through the
 * repository in viewModelScope and routes the outcome to LiveData. Success and failure bodies go
 * to this class's own fields, while cancel, error and network-error outcomes go to the event
 * fields from BaseViewModel.
 */
package com.payment.paymentsdk.apms.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.payment.paymentsdk.apms.model.TransactionRequestBuilder
import com.payment.paymentsdk.apms.model.repo.ApmsRepository
import com.payment.paymentsdk.helper.base.BaseViewModel
import com.payment.paymentsdk.integrationmodels.PaymentSdkConfigurationDetails
import com.payment.paymentsdk.sharedclasses.model.TransactionResult
import com.payment.paymentsdk.sharedclasses.model.request.TransactionRequestBody
import com.payment.paymentsdk.sharedclasses.model.response.TransactionResponseBody
import kotlinx.coroutines.launch

internal class ApmsViewModel(private val repository: ApmsRepository) : BaseViewModel() {
    val successResult = MutableLiveData<TransactionResponseBody>()
    val failureResult = MutableLiveData<TransactionResponseBody>()

    fun submitTransaction(body: TransactionRequestBody) {
        // loadingState is true only while repository.submit is suspended, so observers can show
        // progress; it drops back to false before any outcome is posted.
        viewModelScope.launch {
            loadingState.value = true
            // viewModelScope runs on the main dispatcher, so the direct value assignments here
            // happen on the main thread. The coroutine is cancelled with the ViewModel, so no
            // outcome is posted after it is cleared.
            val result: TransactionResult = repository.submit(body)
            loadingState.value = false
            when (result) {
                is TransactionResult.Success -> successResult.value = result.value
                is TransactionResult.Failure -> failureResult.value = result.value
                TransactionResult.Cancelled -> cancelEvents.value = true
                is TransactionResult.Error -> errorEvents.value = result.value
                TransactionResult.NetworkError -> networkErrorEvents.value = true
            }
        }
    }

    fun buildTransactionRequest(ptConfigData: PaymentSdkConfigurationDetails): TransactionRequestBody {
        // The request takes deviceInfo from BaseViewModel as it stands at the moment this runs.
        return TransactionRequestBuilder(ptConfigData)
            .setApmNames(ptConfigData.alternativePaymentMethods)
            .setDeviceInfo(deviceInfo)
            .build()
    }
}
