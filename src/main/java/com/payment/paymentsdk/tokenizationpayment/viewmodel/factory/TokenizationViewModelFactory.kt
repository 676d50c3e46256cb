/*
 * Lets a ViewModelProvider create a PaymentViewModel with the tokenization repository passed into
 * its constructor.
 */
package com.payment.paymentsdk.tokenizationpayment.viewmodel.factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.payment.paymentsdk.tokenizationpayment.model.repo.TokenizationRepository
import com.payment.paymentsdk.tokenizationpayment.viewmodel.PaymentViewModel

internal class TokenizationViewModelFactory(
    private val repository: TokenizationRepository
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom accepts PaymentViewModel itself or any supertype of it; any other
        // requested class ends in the exception below.
        if (modelClass.isAssignableFrom(PaymentViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return PaymentViewModel(repository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
