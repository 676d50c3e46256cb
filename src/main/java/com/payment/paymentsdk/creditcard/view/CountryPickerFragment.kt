/*
 * Shows the country list in a bottom sheet and hands the tapped country back to whichever fragment
 * asked for it. newInstance stores the result key in the arguments. onCreateView binds a
 * CountryAdapter that reports taps back to this fragment as its ItemClickListener. onItemClick
 * then turns the tapped entry into an ISO code, posts it under that key through the Fragment
 * Result API and closes the sheet.
 */
package com.payment.paymentsdk.creditcard.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.payment.paymentsdk.R
import com.payment.paymentsdk.creditcard.CountryAdapter
import com.payment.paymentsdk.helper.extensions.findViewByIdNonNull
import com.payment.paymentsdk.helper.extensions.setOnClick
import com.payment.paymentsdk.helper.listeners.ItemClickListener
import com.payment.paymentsdk.helper.utilities.CountryUtils

class CountryPickerFragment : BottomSheetDialogFragment(), ItemClickListener {
    companion object {
        /**
         * The key goes into the arguments bundle rather than a field, so it survives the system
         * re-creating the fragment.
         */
        fun newInstance(keyToListen: String): CountryPickerFragment {
            val fragment = CountryPickerFragment()
            val bundle = Bundle()
            bundle.putString("keyToListen", keyToListen)

            fragment.arguments = bundle
            return fragment
        }
    }
    override fun getTheme(): Int = R.style.BaseBottomSheetDialog

    /**
     * This is null when the fragment was created without newInstance; onItemClick then posts no
     * result but still dismisses.
     */
    private val listenKey : String? by lazy { arguments?.getString("keyToListen") }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.bottom_sheet_list_single_selection, container, false)

        val adapter = CountryAdapter(CountryUtils.countries(), this)
        view.findViewByIdNonNull<RecyclerView>(R.id.payment_sdk_recyclerView).adapter = adapter

        view.findViewByIdNonNull<View>(R.id.payment_sdk_iv_close).setOnClick { dismiss() }

        return view
    }

    override fun onItemClick(item: String?) {
        val iso = CountryUtils.isoFor(item)
        // The result carries the ISO code followed by the selected entry, separated by a comma
        listenKey?.let {
            setFragmentResult(it, bundleOf("countryIso" to "$iso,${item}"))
        }
        dismiss()
    }
}
