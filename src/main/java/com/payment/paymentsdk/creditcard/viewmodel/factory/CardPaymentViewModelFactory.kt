/*
 * Creates the card payment view model from the repository and configuration for a
 * ViewModelProvider, and refuses any other requested class.
 */
package com.payment.paymentsdk.creditcard.viewmodel.factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.payment.paymentsdk.creditcard.model.repo.CardRepository
import com.payment.paymentsdk.creditcard.viewmodel.CardPaymentViewModel
import com.payment.paymentsdk.integrationmodels.PaymentSdkConfigurationDetails
import com.payment.paymentsdk.sharedclasses.validator.ConfigurationValidator

internal class CardPaymentViewModelFactory(
    private val repository: CardRepository,
    private val configDataValidator: ConfigurationValidator,
    private val configDetails: PaymentSdkConfigurationDetails?
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This is also true for a supertype such as ViewModel itself, which still gets a
        // CardPaymentViewModel.
        if (modelClass.isAssignableFrom(CardPaymentViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return CardPaymentViewModel(repository, configDetails) as T
        }
        // Any other class throws IllegalArgumentException.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
