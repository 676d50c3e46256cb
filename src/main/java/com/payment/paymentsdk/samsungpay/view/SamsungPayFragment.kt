/*
 * Sends the Samsung Pay payment built from the configuration and the wallet's transaction id, with
 * a progress bar shown while loading. A finished transaction goes back to the app; the view
 * model's failure event instead replaces this screen with D3sFragment on the returned redirect
 * URL, which then reads the transaction back itself. Error, cancel and network events come back to
 * the app as errors. Device info is set on the view model before requestTransaction is called.
 */
package com.payment.paymentsdk.samsungpay.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.viewModels
import com.payment.paymentsdk.R
import com.payment.paymentsdk.d3s.view.D3sFragment
import com.payment.paymentsdk.helper.AppConfig
import com.payment.paymentsdk.helper.extensions.findViewByIdNonNull
import com.payment.paymentsdk.helper.extensions.setVisibleIf
import com.payment.paymentsdk.integrationmodels.PaymentSdkConfigurationDetails
import com.payment.paymentsdk.samsungpay.model.repo.TransactionRepository
import com.payment.paymentsdk.samsungpay.viewmodel.SamsungPayViewModel
import com.payment.paymentsdk.samsungpay.viewmodel.factory.SamsungPayViewModelFactory
import com.payment.paymentsdk.sharedclasses.base.PaymentFragment
import com.payment.paymentsdk.sharedclasses.model.response.ErrorResponseBody
import com.payment.paymentsdk.sharedclasses.utils.SdkServiceUtils
import com.payment.paymentsdk.sharedclasses.validator.ConfigurationValidator

/**
 * Pays with the transaction id that the payer's Samsung Pay wallet gave the app.
 */
internal class SamsungPayFragment : PaymentFragment() {

    /**
     * Lazy and nullable, so a missing "ptConfig" argument gives null, and each later use goes
     * through a safe call.
     */
    private val configDetails: PaymentSdkConfigurationDetails? by lazy { arguments?.getParcelable("ptConfig") }

    /**
     * Obtained through viewModels, so the view model and its state outlast a recreated view.
     */
    private val viewModel: SamsungPayViewModel by viewModels {
        SamsungPayViewModelFactory(
            TransactionRepository(SdkServiceUtils(AppConfig.apiKey)),
            ConfigurationValidator(configDetails),
            configDetails
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_sam_pay, container, false)
        // Missing plugin name or version is passed on as an empty string.
        viewModel.deviceInfo = deviceInfoProvider.buildDeviceInfo(
            configDetails?.pluginName.orEmpty(),
            configDetails?.pluginVersion.orEmpty()
        )
        viewModel.loadingState.observe(viewLifecycleOwner) {
            // A null or false loading state hides the progress bar; the inflated layout must
            // contain progress_bar.
            view.findViewByIdNonNull<ProgressBar>(R.id.progress_bar).setVisibleIf(it)
        }
        viewModel.success.observe(viewLifecycleOwner) { returnPaymentResult(it) }
        viewModel.failure.observe(viewLifecycleOwner) {
            // The redirect screen takes this one's place in the activity's content container, with
            // the failure's returnX as its return URL and isApmTransaction left false.
            parentFragmentManager.beginTransaction().replace(
                android.R.id.content,
                D3sFragment.newInstance(configDetails?.profileId, it.redirectUrl, it.returnX, it.tranRef)
            ).commit()
        }
        viewModel.errorEvents.observe(viewLifecycleOwner) { returnError(it) }
        viewModel.cancelEvents.observe(viewLifecycleOwner) {
            returnError(ErrorResponseBody("-1", getString(R.string.payment_sdk_error_generic)))
        }
        viewModel.networkErrorEvents.observe(viewLifecycleOwner) {
            returnError(ErrorResponseBody("-1", getString(R.string.payment_sdk_error_network)))
        }
        // A recreated view finds the retained view model's request already sent, and sends none.
        if (viewModel.loadingState.value == null) viewModel.requestTransaction(arguments?.getString("transactionId"))
        return view
    }

    companion object {
        /**
         * The keys "ptConfig" and "transactionId" must match the reads in configDetails and
         * onCreateView.
         */
        fun newInstance(ptConfig: PaymentSdkConfigurationDetails, transactionId: String?) = SamsungPayFragment().apply {
            arguments = Bundle().apply {
                putParcelable("ptConfig", ptConfig)
                putString("transactionId", transactionId)
            }
        }
    }
}
