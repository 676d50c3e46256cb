/*
 * Supplies ApmsViewModel instances to ViewModelProvider with the given repository injected, since
 * the view model has no no-argument constructor. Any other requested class is rejected with
 * IllegalArgumentException.
 */
package com.payment.paymentsdk.apms.viewmodel.factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.payment.paymentsdk.apms.model.repo.ApmsRepository
import com.payment.paymentsdk.apms.viewmodel.ApmsViewModel

internal class ApmsViewModelFactory(private val repository: ApmsRepository) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(ApmsViewModel::class.java)) return ApmsViewModel(repository) as T
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
