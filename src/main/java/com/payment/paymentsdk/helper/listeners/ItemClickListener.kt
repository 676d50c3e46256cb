/*
 * A callback that passes a tapped item, as a possibly null string.
 */
package com.payment.paymentsdk.helper.listeners

interface ItemClickListener {
    fun onItemClick(item: String?)
}
