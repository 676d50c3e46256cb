/*
 * Shows a nullable list of strings as RecyclerView rows and reports a tapped row's string to an
 * ItemClickListener. Rows are inflated from the AppCompat spinner dropdown layout, and binding
 * restyles that layout's android.R.id.text1 TextView with the SDK's color and font. Each bind also
 * installs the click handler, which reads back from the same list, so the list and the displayed
 * rows must stay in step.
 */
package com.payment.paymentsdk.discount

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.payment.paymentsdk.R
import com.payment.paymentsdk.helper.extensions.findViewByIdNonNull
import com.payment.paymentsdk.helper.extensions.setOnClick
import com.payment.paymentsdk.helper.listeners.ItemClickListener

class StringListAdapter(
    private val items: List<String>?,
    private val listener: ItemClickListener
) : RecyclerView.Adapter<StringListAdapter.ItemViewHolder>() {

    /**
     * Passes the string at this adapter position; when the list is null the listener receives null
     * instead.
     */
    private fun selectItem(position: Int) {
        listener.onItemClick(
            item = items?.get(position)
        )
    }

    /**
     * A null list counts as empty, so no rows are created and onBindViewHolder never indexes into
     * it.
     */
    override fun getItemCount(): Int =
        items?.size ?: 0

    override fun onBindViewHolder(
        holder: ItemViewHolder,
        position: Int
    ) {
        holder.apply {
            itemView.apply {
                // Relies on the inflated layout holding a TextView with id android.R.id.text1.
                findViewByIdNonNull<TextView>(android.R.id.text1)
                    .apply {
                        // Lets long entries wrap onto several lines instead of being cut to one.
                        isSingleLine = false
                        text = items?.get(position)
                        setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.payment_sdk_primary_font_color
                            )
                        )
                        typeface = ResourcesCompat.getFont(
                            context,
                            R.font.payment_sdk_primary_font
                        )
                    }

                // Replaces any listener left from an earlier bind of this recycled view; the
                // position is captured now, so it is the position at bind time, not at click time.
                setOnClick {
                    selectItem(
                        position = position
                    )
                }
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ItemViewHolder =
        ItemViewHolder(
            view = LayoutInflater
                .from(parent.context)
                .inflate(
                    R.layout.support_simple_spinner_dropdown_item,
                    parent,
                    false
                )
        )

    class ItemViewHolder(
        view: View
    ) : RecyclerView.ViewHolder(view)
}
