/*
 * Shows a nullable list of strings in a RecyclerView, using the support dropdown-item layout with
 * the SDK's font and colour, and reports the tapped string to the ItemClickListener. A null list
 * shows no rows.
 */
package com.payment.paymentsdk.creditcard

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

internal class CountryAdapter(private val items: List<String>?, private val listener: ItemClickListener) :
    RecyclerView.Adapter<CountryAdapter.CountryViewHolder>() {

    internal class CountryViewHolder(v: View) : RecyclerView.ViewHolder(v)

    override fun getItemCount(): Int = items?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(
            R.layout.support_simple_spinner_dropdown_item,
            parent, false
        )
        return CountryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {
        // The dropdown item layout inflated in onCreateViewHolder provides the android text1 view
        // that this lookup expects.
        holder.itemView.findViewByIdNonNull<TextView>(android.R.id.text1).apply {
            setText(items?.get(position))
            setTextColor(ContextCompat.getColor(context, R.color.payment_sdk_primary_font_color))
            typeface = ResourcesCompat.getFont(context, R.font.payment_sdk_primary_font)
        }
        holder.itemView.setOnClick {
            // The click reports the string at the position captured when the row was bound, not
            // the holder's current adapter position.
            listener.onItemClick(items?.get(position))
        }
    }
}
