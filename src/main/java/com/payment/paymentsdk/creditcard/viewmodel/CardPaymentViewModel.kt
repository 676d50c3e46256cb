/*
 * Submits a card payment and turns the repository's answer into one-shot UI events. submitCard
 * builds a request from the entered card fields, the configuration and the device info. It then
 * runs repo.submit in viewModelScope while toggling the loading flag, and routes each
 * TransactionResult kind to its own event. Success and failure bodies go to the two LiveEvents
 * exposed here, and errors, network errors and cancellation go to the error, network-error and
 * cancel events.
 */
package com.payment.paymentsdk.creditcard.viewmodel

import androidx.lifecycle.viewModelScope
import com.payment.paymentsdk.creditcard.model.CardRequestBuilder
import com.payment.paymentsdk.creditcard.model.repo.CardRepository
import com.payment.paymentsdk.helper.base.BaseViewModel
import com.payment.paymentsdk.helper.livedata.LiveEvent
import com.payment.paymentsdk.integrationmodels.PaymentSdkConfigurationDetails
import com.payment.paymentsdk.sharedclasses.model.TransactionResult
import com.payment.paymentsdk.sharedclasses.model.response.TransactionResponseBody
import kotlinx.coroutines.launch

/**
 * configDetails may be null at construction, but it must be set before submitCard is called,
 * because submitCard dereferences it with !!.
 */
class CardPaymentViewModel(private val repo: CardRepository, private val configDetails: PaymentSdkConfigurationDetails?) : BaseViewModel() {
    private val _successData = LiveEvent<TransactionResponseBody>()


    fun getFailureData() : LiveEvent<TransactionResponseBody> {
        return _failureData
    }
    fun getSuccessData(): LiveEvent<TransactionResponseBody> {
        return _successData
    }

    private val _failureData = LiveEvent<TransactionResponseBody>()

    fun submitCard(cardNumber: String, expYear: String, expMonth: String, holderName: String, cvv: String, tokenFormatEnabled: Boolean){
        // The request is built synchronously before the coroutine starts, so an exception thrown
        // while building reaches the caller and not the launched job.
        val request =buildRequest(cardNumber, expYear ,expMonth,holderName,cvv,configDetails!!,tokenFormatEnabled)
        // viewModelScope cancels this job when the view model is cleared, so a submit still
        // pending at that point posts no event.
        viewModelScope.launch{
            // loadingState stays true while repo.submit suspends. It is reset before the outcome
            // is published, so observers see loading end first.
            loadingState.value = true
            val result = repo.submit(request)
            loadingState.value = false
            when (result){
                is TransactionResult.Success -> getSuccessData().value = result.value
                is TransactionResult.Failure -> getFailureData().value = result.value
                is TransactionResult.Error -> errorEvents.value = result.value
                TransactionResult.NetworkError -> networkErrorEvents.value = true
                TransactionResult.Cancelled -> cancelEvents.value = true
            }
        }
    }

    fun buildRequest(cardNumber: String, expYear: String, expMonth: String, holderName: String, cvv: String,ptConfigData: PaymentSdkConfigurationDetails, tokenFormatEnabled: Boolean) = CardRequestBuilder(
        ptConfigData
    ).setCardNumber(cardNumber)
        .setCvv(cvv)
        .setDeviceInfo(deviceInfo)
        .setExpiryMonth(expMonth)
        .setExpiryYear(expYear)
        .setHolderName(holderName)
        .setTokenFormatEnabled(tokenFormatEnabled)
        .build()


}
