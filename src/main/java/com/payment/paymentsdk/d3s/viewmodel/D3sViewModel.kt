/*
 * Turns the repository's read-back of a transaction into events that the redirect screen observes,
 * showing loading while the request runs.
 */
package com.payment.paymentsdk.d3s.viewmodel

import androidx.lifecycle.viewModelScope
import com.payment.paymentsdk.d3s.model.repo.D3sRepository
import com.payment.paymentsdk.helper.base.BaseViewModel
import com.payment.paymentsdk.helper.livedata.LiveEvent
import com.payment.paymentsdk.sharedclasses.model.TransactionResult
import com.payment.paymentsdk.sharedclasses.model.response.TransactionResponseBody
import kotlinx.coroutines.launch

class D3sViewModel(private val repository: D3sRepository) : BaseViewModel() {
    /**
     * A LiveEvent, so each result reaches the observers once and is not replayed to a view
     * recreated later.
     */
    val transaction = LiveEvent<TransactionResponseBody>()

    /**
     * Reads the transaction back once its page is done; outcomes go out as the other payment
     * view models send them.
     */
    fun queryTransaction(profileId: String?, tranRef: String?) {
        viewModelScope.launch {
            // viewModelScope runs on the main dispatcher, so the loading flags can be set directly
            // around the suspending call.
            loadingState.value = true
            val result = repository.query(profileId, tranRef)
            loadingState.value = false
            // The when covers every case of the sealed TransactionResult; Success and Failure both
            // post their body to transaction without distinction.
            when (result) {
                is TransactionResult.Success -> transaction.value = result.value
                is TransactionResult.Failure -> transaction.value = result.value
                is TransactionResult.Error -> errorEvents.value = result.value
                TransactionResult.NetworkError -> networkErrorEvents.value = true
                TransactionResult.Cancelled -> cancelEvents.value = true
            }
        }
    }
}
