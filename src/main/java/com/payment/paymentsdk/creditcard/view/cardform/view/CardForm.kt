package com.payment.paymentsdk.creditcard.view.cardform.view

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.doAfterTextChanged
import com.payment.paymentsdk.R
import java.util.Calendar

/**
 * The card's fields: number, expiry (MMYY, a slash allowed), CVV and holder name, each checked by
 * isValid() and shown with its error.
 */
class CardForm @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
        inflate(context, R.layout.payment_sdk_card_form, this)
    }

    val cardEditText: CardEditText = findViewById(R.id.bt_card_form_card_number)
    val expirationDateEditText: EditText = findViewById(R.id.bt_card_form_expiration)
    val cvvEditText: CvvEditText = findViewById(R.id.bt_card_form_cvv)
    val cardholderNameEditText: EditText = findViewById(R.id.bt_card_form_cardholder_name)

    private var hideCardScanner = false
    private var onCardNumberChanged: (String) -> Unit = {}

    val cardNumber: String get() = cardEditText.number
    val expirationMonth: String get() = expiryDigits.take(2)
    val expirationYear: String get() = expiryDigits.drop(2).take(2)
    val cvv: String get() = cvvEditText.text.toString()
    val cardholderName: String get() = cardholderNameEditText.text.toString()

    private val expiryDigits: String get() = expirationDateEditText.text.toString().filter(Char::isDigit)

    /** This form has no mobile number, country or save-card field of its own: these keep the chain. */
    fun mobileNumberRequired(required: Boolean) = this
    fun countryRequired(required: Boolean) = this
    fun saveCardRequired(required: Boolean) = this
    fun displayMode(mode: Int) = this

    fun hideCardScanner(hide: Boolean) = apply { hideCardScanner = hide }

    /** Shows the scanner's icon at the number's end unless hidden, and follows the number. */
    fun setup(activity: Activity) {
        val scanIcon = if (hideCardScanner) null else ContextCompat.getDrawable(activity, R.drawable.payment_sdk_scan_card)
        cardEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, scanIcon, null)
        cardEditText.doAfterTextChanged { onCardNumberChanged(cardNumber) }
    }

    fun setOnCardNumberChanged(listener: (String) -> Unit) {
        onCardNumberChanged = listener
    }

    /** Checks every field, shows each one's error, and tells whether all passed. */
    fun isValid(): Boolean {
        cardEditText.error = if (cardEditText.isNumberValid) null else context.getString(R.string.payment_sdk_invalid_card_number)
        expirationDateEditText.error = if (isExpiryValid()) null else context.getString(R.string.payment_sdk_invalid_expiry)
        cvvEditText.validate()
        cardholderNameEditText.error =
            if (cardholderName.isNotBlank()) null else context.getString(R.string.payment_sdk_invalid_holder_name)
        return listOf(cardEditText, expirationDateEditText, cvvEditText, cardholderNameEditText).all { it.error == null }
    }

    /** A month from 1 to 12, in this month or later. */
    private fun isExpiryValid(): Boolean {
        val month = expirationMonth.toIntOrNull() ?: return false
        val year = expirationYear.takeIf { it.length == 2 }?.toIntOrNull()?.plus(2000) ?: return false
        val now = Calendar.getInstance()
        val thisMonth = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1
        return month in 1..12 && year * 12 + month >= thisMonth
    }
}
