/*
 * Presents the full list of discount titles in a bottom sheet that opens at full screen height.
 * newInstance copies the titles into the arguments, and the titles property reads them back lazily
 * when onCreateView first uses it. A StringListAdapter shows them with this fragment as its click
 * listener, and the close icon dismisses the sheet.
 */
package com.payment.paymentsdk.creditcard.view

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.payment.paymentsdk.R
import com.payment.paymentsdk.discount.StringListAdapter
import com.payment.paymentsdk.helper.extensions.findViewByIdNonNull
import com.payment.paymentsdk.helper.extensions.setOnClick
import com.payment.paymentsdk.helper.listeners.ItemClickListener

class DiscountTitlesFragment: BottomSheetDialogFragment(), ItemClickListener {
    companion object {
        fun newInstance(discountsTitles: List<String>): DiscountTitlesFragment {
            val fragment = DiscountTitlesFragment()
            val bundle = Bundle()
            bundle.putStringArrayList("titles_key", ArrayList(discountsTitles))

            fragment.arguments = bundle
            return fragment
        }
    }
    override fun getTheme(): Int = R.style.BaseBottomSheetDialog

    /**
     * This requires the titles_key list that newInstance sets; if the fragment is created any
     * other way, the !! throws when the view is built.
     */
    private val titles: List<String> by lazy { requireArguments().getStringArrayList("titles_key")!!.toList() }

    override fun onCreateDialog(savedInstanceState: Bundle?) : Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        // A peek height equal to the screen height makes the collapsed state show the whole sheet,
        // so long lists open fully instead of half-way.
        dialog.behavior.peekHeight = resources.displayMetrics.heightPixels

        return dialog
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_discount_title_list, container, false)

        val adapter = StringListAdapter(titles, this)
        view.findViewByIdNonNull<RecyclerView>(R.id.payment_sdk_recyclerView).adapter = adapter

        view.findViewByIdNonNull<View>(R.id.payment_sdk_iv_close).setOnClick { dismiss() }

        return view
    }

    override fun onItemClick(item: String?) {

    }
}
