/*
 * Shows a progress screen while an alternative payment transaction runs through ApmsViewModel, and
 * reacts to its outcome. newInstance passes the configuration as a parcelable argument.
 * onCreateView sets device info on the view model, attaches observers and submits the request
 * once. Success and error bodies go back through the base class's returnPaymentResult and
 * returnError. A failure result opens D3sFragment with the redirect details, and cancel or network
 * events show a toast. The view model gets a repository whose encryptor is built from AppConfig's
 * session token.
 */
package com.payment.paymentsdk.apms.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import com.payment.paymentsdk.R
import com.payment.paymentsdk.apms.model.repo.ApmsRepository
import com.payment.paymentsdk.apms.viewmodel.ApmsViewModel
import com.payment.paymentsdk.apms.viewmodel.factory.ApmsViewModelFactory
import com.payment.paymentsdk.d3s.view.D3sFragment
import com.payment.paymentsdk.helper.AppConfig
import com.payment.paymentsdk.helper.extensions.findViewByIdNonNull
import com.payment.paymentsdk.helper.extensions.setVisibleIf
import com.payment.paymentsdk.integrationmodels.PaymentSdkConfigurationDetails
import com.payment.paymentsdk.sharedclasses.base.PaymentFragment
import com.payment.paymentsdk.sharedclasses.model.response.ErrorResponseBody
import com.payment.paymentsdk.sharedclasses.model.response.TransactionResponseBody
import com.payment.paymentsdk.sharedclasses.utils.AesRequestEncryptor

internal class ApmsFragment : PaymentFragment() {
    companion object {
        /**
         * The configuration is stored under the key "ptConfig", which configDetails reads back, so
         * the two keys must match.
         */
        fun newInstance(ptConfig: PaymentSdkConfigurationDetails): ApmsFragment {
            return ApmsFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("ptConfig", ptConfig)
                }
            }
        }
    }

    /**
     * Lazy, so the argument is read once. It is null when the arguments are missing, and the
     * configDetails!! in onCreateView then throws if a request has to be submitted.
     */
    private val configDetails: PaymentSdkConfigurationDetails? by lazy {
        arguments?.getParcelable("ptConfig")
    }

    /**
     * The view model is scoped to the fragment, so it outlives view recreation. The factory runs
     * only when the view model is first created.
     */
    private val viewModel: ApmsViewModel by viewModels {
        createViewModelFactory()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_sam_pay, container, false)

        // A missing plugin name or version becomes an empty string.
        val pluginName = configDetails?.pluginName ?: ""
        val pluginVersion = configDetails?.pluginVersion ?: ""

        // Rebuilt on every view creation and assigned before the request is built below.
        viewModel.deviceInfo = deviceInfoProvider.buildDeviceInfo(pluginName, pluginVersion)

        // Observers are attached before submitting, so the loading and result updates are handled.
        // A recreated view finds the retained view model's request already sent, and sends none.
        observeViewModel(view)
        if (viewModel.loadingState.value == null) viewModel.submitTransaction(viewModel.buildTransactionRequest(configDetails!!))

        return view
    }

    private fun createViewModelFactory(): ViewModelProvider.Factory {
        // The session token is read when the factory is created, so a token changed afterward does
        // not reach an existing view model.
        val repository = ApmsRepository(AesRequestEncryptor(AppConfig.sessionToken))
        return ApmsViewModelFactory(repository)

    }

    private fun observeViewModel(view: View) {
        // Bound to viewLifecycleOwner, so these observers are removed with the view and a
        // recreated view does not receive duplicate callbacks.
        viewModel.loadingState.observe(viewLifecycleOwner) { isLoading ->
            setProgressVisible(view, isLoading)
        }

        viewModel.successResult.observe(viewLifecycleOwner) { result ->
            onTransactionSuccess(result)
        }

        // A failure result does not end the flow. It opens D3sFragment with the redirect URL,
        // return URL and transaction reference.
        viewModel.failureResult.observe(viewLifecycleOwner) { result ->
            navigateToD3s(result)
        }

        viewModel.errorEvents.observe(viewLifecycleOwner) { result ->
            handleError(result)
        }

        viewModel.cancelEvents.observe(viewLifecycleOwner) {
            showGenericError(it)
        }
        viewModel.networkErrorEvents.observe(viewLifecycleOwner) {
            showNetworkError(it)
        }
    }

    private fun setProgressVisible(view: View, visible: Boolean) {
        view.findViewByIdNonNull<ProgressBar>(R.id.progress_bar).setVisibleIf(visible)
    }

    private fun showNetworkError(flag: Boolean) {
        Toast.makeText(requireContext(),getString(R.string.payment_sdk_error_network),Toast.LENGTH_SHORT).show()
    }
    private fun showGenericError(flag: Boolean) {
        Toast.makeText(requireContext(),getString(R.string.payment_sdk_error_generic),Toast.LENGTH_SHORT).show()
    }

    private fun onTransactionSuccess(body: TransactionResponseBody) {
        returnPaymentResult(body)
    }

    private fun handleError(body: ErrorResponseBody) {
        returnError(body)
    }

    private fun navigateToD3s(body: TransactionResponseBody) {
        // The profile id is null when the configuration argument is missing. isApmTransaction is
        // always true from this screen.
        val fragment = D3sFragment.newInstance(
            profileId = configDetails?.profileId,
            url = body.redirectUrl,
            authenticatePayerUrl = body.returnX,
            tranRef = body.tranRef,
            isApmTransaction = true
        )
        addFragment(fragment)
    }

    private fun addFragment(fragment: Fragment) {
        // Added over android.R.id.content with an empty tag and no back stack entry, so it covers
        // the activity's content on top of this fragment. The commit runs asynchronously.
        requireActivity().supportFragmentManager.beginTransaction().add(
            android.R.id.content,
            fragment, ""
        ).commit()
    }
}
