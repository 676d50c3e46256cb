/*
 * Base ViewModel that gives subclasses shared UI state: a loading flag as LiveData and one-shot
 * LiveEvent channels for network errors, cancellation and server error bodies. deviceInfo stays
 * null until a caller assigns it.
 */
package com.payment.paymentsdk.helper.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.payment.paymentsdk.helper.livedata.LiveEvent
import com.payment.paymentsdk.sharedclasses.model.request.PtDeviceInfo
import com.payment.paymentsdk.sharedclasses.model.response.ErrorResponseBody
import java.util.concurrent.Executor
import java.util.concurrent.Executors

open class BaseViewModel(

) : ViewModel() {

    var deviceInfo : PtDeviceInfo? = null


    val loadingState : MutableLiveData<Boolean> = MutableLiveData<Boolean>()

    val networkErrorEvents: LiveEvent<Boolean> = LiveEvent<Boolean>()
    val cancelEvents: LiveEvent<Boolean> = LiveEvent<Boolean>()
    private val failureEvents: LiveEvent<String> = LiveEvent<String>()
    /**
     * Observers can read this stream, but only this class can replace the instance.
     */
    var errorEvents: LiveEvent<ErrorResponseBody> = LiveEvent<ErrorResponseBody>()
        private set
    private var dialogEvents: LiveEvent<Any> = LiveEvent<Any>()
    private var toastEvents: LiveEvent<String> = LiveEvent<String>()

    private var executor : Executor = Executors.newFixedThreadPool(5)

}
