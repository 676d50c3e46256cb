/*
 * Supplies ViewModelProvider with a SamsungPayViewModel built from the repository and
 * configuration it was given. It may receive a null configuration. That null only fails later,
 * when requestTransaction runs.
 */
package com.payment.paymentsdk.samsungpay.viewmodel.factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.payment.paymentsdk.integrationmodels.PaymentSdkConfigurationDetails
import com.payment.paymentsdk.samsungpay.model.repo.TransactionRepository
import com.payment.paymentsdk.samsungpay.viewmodel.SamsungPayViewModel
import com.payment.paymentsdk.sharedclasses.validator.ConfigurationValidator

internal class SamsungPayViewModelFactory(
    private val repository: TransactionRepository,
    private val configDataValidator: ConfigurationValidator,
    private val configDetails: PaymentSdkConfigurationDetails?
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        with(modelClass) {
            when {
                // isAssignableFrom also matches supertypes, so asking for ViewModel itself yields
                // a SamsungPayViewModel; the unchecked cast to T holds for that reason.
                isAssignableFrom(SamsungPayViewModel::class.java) ->
                    SamsungPayViewModel(
                        repository,
                        configDetails
                    )
                else ->
                    throw IllegalArgumentException("Unknown ViewModel class")
            }
        } as T
}
