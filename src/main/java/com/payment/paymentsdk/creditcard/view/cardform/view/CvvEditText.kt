package com.payment.paymentsdk.creditcard.view.cardform.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.payment.paymentsdk.R

/**
 * The CVV field: three or four digits, the lengths a card's CVV has.
 */
class CvvEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {

    fun isValid(): Boolean = text.toString().let { cvv -> cvv.all(Char::isDigit) && cvv.length in 3..4 }

    /** Shows the field's error when the CVV is not valid. */
    fun validate() {
        error = if (isValid()) null else context.getString(R.string.payment_sdk_invalid_cvv)
    }
}
