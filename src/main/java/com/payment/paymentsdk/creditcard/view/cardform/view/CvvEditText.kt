package com.payment.paymentsdk.creditcard.view.cardform.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.payment.paymentsdk.R

/**
 * The CVV field: four digits for an Amex card, three for the others.
 */
class CvvEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {

    var cardType: String? = null

    fun isValid(): Boolean {
        val cvv = text.toString()
        return cvv.all(Char::isDigit) && cvv.length == if (cardType == "amex") 4 else 3
    }

    /** Shows the field's error when the CVV is not valid. */
    fun validate() {
        error = if (isValid()) null else context.getString(R.string.payment_sdk_invalid_cvv)
    }
}
