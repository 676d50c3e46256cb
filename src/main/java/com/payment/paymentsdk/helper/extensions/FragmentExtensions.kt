package com.payment.paymentsdk.helper.extensions

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

/**
 * Asks the payer to confirm; onConfirm runs only on the positive answer.
 */
fun Fragment.alert(title: String, message: String, onConfirm: () -> Unit) {
    AlertDialog.Builder(requireContext())
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok) { _, _ -> onConfirm() }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

fun Fragment.toast(text: String) {
    Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT).show()
}

/**
 * Listens on childFragmentManager, where this fragment's own dialogs send their results.
 */
fun Fragment.setFragmentResultListener(key: String, listener: (Bundle) -> Unit) {
    childFragmentManager.setFragmentResultListener(key, this) { _, bundle -> listener(bundle) }
}
