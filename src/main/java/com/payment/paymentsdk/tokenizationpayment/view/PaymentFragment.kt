/*
 * Sends a tokenization transaction, shows a progress bar while it runs and sends the outcome on.
 * Success and error bodies go back through the base fragment's result methods. A failure body
 * opens a D3sFragment on top of the activity, and cancel or network events show a toast. The
 * onCreateView method sets the device info, subscribes to the view model's LiveData and then
 * submits the request. LiveData delivers to view-lifecycle observers only after that lifecycle has
 * started, so loadingProgressBar, set in onViewCreated, is ready when the loading observer first
 * runs.
 */
package com.payment.paymentsdk.tokenizationpayment.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import com.payment.paymentsdk.R
import com.payment.paymentsdk.d3s.view.D3sFragment
import com.payment.paymentsdk.helper.AppConfig
import com.payment.paymentsdk.integrationmodels.PaymentSdkConfigurationDetails
import com.payment.paymentsdk.sharedclasses.base.PaymentFragment as BasePaymentSdkFragment
import com.payment.paymentsdk.sharedclasses.model.response.ErrorResponseBody
import com.payment.paymentsdk.sharedclasses.model.response.TransactionResponseBody
import com.payment.paymentsdk.sharedclasses.utils.AesRequestEncryptor
import com.payment.paymentsdk.tokenizationpayment.model.repo.TokenizationRepository
import com.payment.paymentsdk.tokenizationpayment.viewmodel.PaymentViewModel
import com.payment.paymentsdk.tokenizationpayment.viewmodel.factory.TokenizationViewModelFactory

internal class PaymentFragment : BasePaymentSdkFragment() {

    companion object {
        /**
         * The configuration is stored under the key ptConfig, the same key configDetails reads. A
         * fragment created without this method has no configuration.
         */
        fun newInstance(ptConfig: PaymentSdkConfigurationDetails): PaymentFragment {
            val fragment = PaymentFragment()
            val bundle = Bundle().apply {
                putParcelable("ptConfig", ptConfig)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    private lateinit var loadingProgressBar: ProgressBar

    /**
     * Read from the arguments on first use and then cached for this fragment instance.
     */
    private val configDetails by lazy {
        arguments?.getParcelable<PaymentSdkConfigurationDetails>("ptConfig")
    }

    /**
     * The view model is scoped to this fragment and built by createViewModelFactory on first
     * access. It outlives view recreation, and the submit check in onCreateView depends on that.
     */
    private val viewModel: PaymentViewModel by viewModels(factoryProducer = ::createViewModelFactory)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_sam_pay, container, false)

        // Assigned before submitTransaction runs. A missing plugin name or version is passed as an
        // empty string.
        viewModel.deviceInfo = deviceInfoProvider.buildDeviceInfo(
            configDetails?.pluginName ?: "",
            configDetails?.pluginVersion ?: ""
        )

        observeViewModel()

        // A recreated view finds the retained view model's request already sent, and sends none.
        if (viewModel.loadingState.value == null) viewModel.submitTransaction(viewModel.buildRequestBody(configDetails!!))

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadingProgressBar = view.findViewById(R.id.progress_bar)
    }

    private fun observeViewModel() {
        // These observers are bound to the view lifecycle, so they are removed when the view is
        // destroyed and added again on each onCreateView.
        viewModel.loadingState.observe(viewLifecycleOwner) { updateLoading(it) }
        viewModel.successData.observe(viewLifecycleOwner) { onTransactionSuccess(it) }
        // A failure body does not end the flow here. Its redirect URL, return value and
        // transaction reference, together with the profile id, open D3sFragment.
        viewModel.failureData.observe(viewLifecycleOwner) { navigateToD3s(it) }
        viewModel.errorEvents.observe(viewLifecycleOwner) { onErrorResponse(it) }
        viewModel.cancelEvents.observe(viewLifecycleOwner) { showGenericError(it) }
        viewModel.networkErrorEvents.observe(viewLifecycleOwner) { showNetworkError(it) }
    }

    private fun createViewModelFactory(): ViewModelProvider.Factory {
        // Each factory gets a new repository whose encryptor takes the session token held in
        // AppConfig at the time the view model is first created.
        return TokenizationViewModelFactory(TokenizationRepository(AesRequestEncryptor(AppConfig.sessionToken)))
    }

    private fun updateLoading(isLoading: Boolean) {
        loadingProgressBar.isVisible = isLoading
    }

    private fun onTransactionSuccess(body: TransactionResponseBody) {
        returnPaymentResult(body)
    }

    private fun onErrorResponse(body: ErrorResponseBody) {
        returnError(body)
    }

    private fun showGenericError(event: Boolean) {
        Toast.makeText(requireContext(), getString(R.string.payment_sdk_error_generic), Toast.LENGTH_SHORT).show()
    }

    private fun navigateToD3s(body: TransactionResponseBody) {
        addFragment(D3sFragment.newInstance(configDetails?.profileId, body.redirectUrl, body.returnX, body.tranRef))
    }

    private fun showNetworkError(event: Boolean) {
        Toast.makeText(requireContext(), getString(R.string.payment_sdk_error_network), Toast.LENGTH_SHORT).show()
    }

    /**
     * The fragment is added over android.R.id.content, the activity's root content view, and goes
     * on the back stack so that Back removes it.
     */
    private fun addFragment(fragment: Fragment) {
        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        transaction.addToBackStack(null)
        transaction.add(android.R.id.content, fragment, "").commit()
    }

}
