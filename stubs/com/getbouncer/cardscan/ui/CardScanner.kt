// Stand-in for a camera card scanner (a device, not rebuilt here), with only the members that
// CardPaymentFragment calls. A scan reports the card that a run or a test puts in `f.nextCard`
// (number, holder, expiry month and year), or a failure when there is none.
package com.getbouncer.cardscan.ui

import android.app.Activity

class f private constructor(private val callback: (h?) -> Unit) {
    /** Starts a scan; the flags (expiry, name, torch in the real scanner) change nothing here. */
    fun a(b1: Boolean, b2: Boolean, b3: Boolean) {
        callback(nextCard?.let { h.b(it) } ?: h.a)
        nextCard = null
    }

    companion object {
        /** The card the next scan reads, used once. */
        var nextCard: h.c? = null

        fun a(activity: Activity, callback: (h?) -> Unit) = f(callback)
    }
}

sealed class h {
    /** The scan failed. */
    object a : h()

    /** The scan read a card. */
    class b(private val card: c) : h() {
        fun a() = card
    }

    /** A scanned card: holder name, expiry month, expiry year (four digits) and number. */
    class c(private val number: String, private val holder: String?, private val month: String?, private val year: String?) {
        fun a() = holder
        fun b() = month
        fun c() = year
        fun d() = number
    }
}
