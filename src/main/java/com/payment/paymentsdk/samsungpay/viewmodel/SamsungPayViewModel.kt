/*
 * Builds a transaction request from the SDK configuration and device info, runs it through the
 * repository on viewModelScope, and publishes the outcome. The body is built synchronously before
 * the coroutine starts. The loading flag is set around the suspending call. Each result kind then
 * goes to exactly one stream: success and failure responses go to this class's LiveData, and
 * error, cancel and network-error outcomes go to event streams inherited from BaseViewModel.
 */
package com.payment.paymentsdk.samsungpay.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.payment.paymentsdk.helper.base.BaseViewModel
import com.payment.paymentsdk.integrationmodels.PaymentSdkConfigurationDetails
import com.payment.paymentsdk.samsungpay.model.TransactionRequestBuilder
import com.payment.paymentsdk.samsungpay.model.repo.TransactionRepository
import com.payment.paymentsdk.sharedclasses.model.TransactionResult
import com.payment.paymentsdk.sharedclasses.model.request.TransactionRequestBody
import com.payment.paymentsdk.sharedclasses.model.response.TransactionResponseBody
import kotlinx.coroutines.launch

internal class SamsungPayViewModel(private val repository: TransactionRepository,
                                   private val configDetails: PaymentSdkConfigurationDetails?): BaseViewModel() {

    /**
     * The public getters below return these same MutableLiveData objects, so observers can also
     * post values into them.
     */
    private val loadingLiveData = MutableLiveData<Boolean>()
    private val successLiveData = MutableLiveData<TransactionResponseBody>()
    private val failureLiveData = MutableLiveData<TransactionResponseBody>()

    val loading: MutableLiveData<Boolean>
        get() = loadingLiveData
    val failure: MutableLiveData<TransactionResponseBody>
        get() = failureLiveData
    val success: MutableLiveData<TransactionResponseBody>
        get() = successLiveData

    fun requestTransaction(transactionId: String?) {
         // A null configDetails throws NullPointerException here, before any coroutine is launched
         // or loading is signalled.
         val body = buildTransactionRequest(transactionId, configDetails!!)
         viewModelScope.launch {
            // loadingState is true only while repository.execute suspends, and it is cleared
            // before the outcome is dispatched.
            loadingState.value = true
            val result = repository.execute(body)
            loadingState.value = false
           // The when is exhaustive over the five result outcomes, and each one sets a single
           // stream.
           when(result){
               is TransactionResult.Success ->{
                   success.value = result.value
               }
               is TransactionResult.Failure ->{
                   failure.value = result.value
               }
               is TransactionResult.Error -> {
                   errorEvents.value = result.value
               }
               // Cancelled and NetworkError are matched as single values, not by type.
               TransactionResult.Cancelled -> {
                   cancelEvents.value = true
               }
               TransactionResult.NetworkError -> {
                   networkErrorEvents.value = true
               }
           }
       }
    }

    /**
     * The transaction id may be null and is passed through as is; deviceInfo comes from
     * BaseViewModel.
     */
    fun buildTransactionRequest(transactionId: String?, ptConfigData: PaymentSdkConfigurationDetails): TransactionRequestBody {
        val transactionRequestBuilder = TransactionRequestBuilder(ptConfigData)
            .withTransactionId(transactionId)
            .withDeviceInfo(deviceInfo)
        return transactionRequestBuilder.build()
    }
}
