/*
 * Small helpers: Gson serialization of any object and a short delayed main-thread callback.
 */
package com.payment.paymentsdk.helper.extensions

import android.os.Handler
import com.google.gson.Gson

fun Any.toJson(): String = Gson().toJson(
    this
)

fun runDelayed(
    func: () -> Unit
) {
    // Handler() binds to the calling thread's Looper, so this must run on a Looper thread; func
    // fires after a fixed 80 ms.
    Handler().postDelayed(
        {
            func()
        },
        80L
    )
}
