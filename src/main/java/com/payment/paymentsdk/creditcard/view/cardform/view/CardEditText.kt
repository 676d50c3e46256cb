package com.payment.paymentsdk.creditcard.view.cardform.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.payment.paymentsdk.R

/**
 * The card number field. Its start drawable shows the card's type; its end drawable, when set,
 * is the scanner's icon.
 */
class CardEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {

    val number: String get() = text.toString().filter(Char::isDigit)

    val isNumberValid: Boolean get() = number.length in 12..19 && luhn(number)

    /** Shows the icon of a card type such as "visa", "mastercard" or "amex". */
    fun setIcon(cardType: String?) {
        val icon = when (cardType?.lowercase()) {
            "visa" -> R.drawable.payment_sdk_card_visa
            "mastercard" -> R.drawable.payment_sdk_card_mastercard
            "amex" -> R.drawable.payment_sdk_card_amex
            else -> R.drawable.payment_sdk_card_unknown
        }
        setCompoundDrawablesRelativeWithIntrinsicBounds(
            ContextCompat.getDrawable(context, icon), null, compoundDrawablesRelative[2], null
        )
    }

    companion object {
        private fun luhn(number: String): Boolean = number.reversed().mapIndexed { i, c ->
            val d = c - '0'
            if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
        }.sum() % 10 == 0
    }
}
