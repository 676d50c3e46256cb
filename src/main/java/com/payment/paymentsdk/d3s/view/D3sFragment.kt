/*
 * Shows a redirect page in a WebView built in code, loading the URL from the arguments and
 * watching each navigation. When a page starts loading at an address that begins with the return
 * URL, loading stops and the view model reads the transaction back by profile id and reference.
 * The view model's outcomes are observed on the view's lifecycle: a transaction goes to
 * returnPaymentResult, a gateway error to returnError, and network and cancel events become errors
 * with code "-1" and a string-resource message. Arguments come only from newInstance, under the
 * keys in the companion.
 */
package com.payment.paymentsdk.d3s.view

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import com.payment.paymentsdk.R
import com.payment.paymentsdk.d3s.model.repo.D3sRepository
import com.payment.paymentsdk.d3s.viewmodel.D3sViewModel
import com.payment.paymentsdk.d3s.viewmodel.factory.D3sViewModelFactory
import com.payment.paymentsdk.helper.AppConfig
import com.payment.paymentsdk.sharedclasses.base.PaymentFragment
import com.payment.paymentsdk.sharedclasses.model.response.ErrorResponseBody
import com.payment.paymentsdk.sharedclasses.utils.SdkServiceUtils

/**
 * Shows a redirect page (3-D Secure, or an alternative method's page). When the page navigates
 * to the return URL, the transaction is read back by its reference and returned to the app.
 */
class D3sFragment : PaymentFragment() {

    /**
     * The factory runs only when the view model is first created, so the repository and service
     * are built once per retained view model.
     */
    private val viewModel: D3sViewModel by viewModels {
        D3sViewModelFactory(D3sRepository(SdkServiceUtils(AppConfig.apiKey)))
    }

    /**
     * Read lazily and then kept; when it is null or empty, no page ever matches in onPageStarted
     * and the query is never started from here.
     */
    private val returnUrl: String? by lazy { arguments?.getString(ARG_RETURN_URL) }

    val webViewClient = object : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            // Copies the delegated property into a local so the smart cast to non-null after
            // isNullOrEmpty applies to startsWith.
            val returnUrl = returnUrl
            // A prefix match: for a return URL R, a navigation to R followed by "?status=1" also
            // counts as reaching it.
            if (url != null && !returnUrl.isNullOrEmpty() && url.startsWith(returnUrl)) {
                // Stops the return page from loading in the WebView while the transaction is read
                // back.
                view.stopLoading()
                viewModel.queryTransaction(arguments?.getString(ARG_PROFILE_ID), arguments?.getString(ARG_TRAN_REF))
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(requireContext()).apply {
            settings.javaScriptEnabled = true
            // Qualified with this@D3sFragment because inside apply the plain name would mean the
            // WebView's own webViewClient property.
            webViewClient = this@D3sFragment.webViewClient
            // With no URL argument nothing is loaded and the view stays blank.
            arguments?.getString(ARG_URL)?.let(::loadUrl)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers are bound to viewLifecycleOwner, so they are removed when the view is
        // destroyed.
        viewModel.transaction.observe(viewLifecycleOwner) { returnPaymentResult(it) }
        viewModel.errorEvents.observe(viewLifecycleOwner) { returnError(it) }
        // The event's value is ignored; every network event gives the same fixed error.
        viewModel.networkErrorEvents.observe(viewLifecycleOwner) {
            returnError(ErrorResponseBody("-1", getString(R.string.payment_sdk_error_network)))
        }
        viewModel.cancelEvents.observe(viewLifecycleOwner) {
            returnError(ErrorResponseBody("-1", getString(R.string.payment_sdk_error_generic)))
        }
        // Back on the page cancels the payment to the app.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Registered with viewLifecycleOwner and enabled from the start, so while the view
                // exists back presses come here instead of popping the fragment.
                cancelPayment()
            }
        })
    }

    companion object {
        private const val ARG_PROFILE_ID = "profileId"
        private const val ARG_URL = "url"
        /**
         * The return URL is stored under a key that differs from the constant's name; newInstance
         * and the lazy getter both go through the constant.
         */
        private const val ARG_RETURN_URL = "authenticatePayerUrl"
        private const val ARG_TRAN_REF = "tranRef"
        private const val ARG_IS_APM = "isApmTransaction"

        fun newInstance(
            profileId: String?,
            url: String?,
            authenticatePayerUrl: String?,
            tranRef: String?,
            isApmTransaction: Boolean = false
        ) = D3sFragment().apply {
            // bundleOf accepts null values, so any of the strings may be absent and reads back as
            // null.
            arguments = bundleOf(
                ARG_PROFILE_ID to profileId,
                ARG_URL to url,
                ARG_RETURN_URL to authenticatePayerUrl,
                ARG_TRAN_REF to tranRef,
                ARG_IS_APM to isApmTransaction
            )
        }
    }
}
