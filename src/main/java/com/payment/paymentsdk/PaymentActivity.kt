/*
 * Validates the configuration from the starting intent, shows one payment fragment for the chosen
 * kind and sends one of three results back to the caller, each followed by finish(). A valid
 * configuration also stores the server and client keys in AppConfig. Fragments report back through
 * the ActivityReturnResult and PaymentInProgressListener methods. The countdown started by
 * startCountdownTimer cancels the payment after PAYMENT_TIMEOUT_MS, unless a finished payment,
 * another start or onDestroy cancels it first.
 */
package com.payment.paymentsdk

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.Fragment
import com.payment.paymentsdk.apms.view.ApmsFragment
import com.payment.paymentsdk.creditcard.view.CardPaymentFragment
import com.payment.paymentsdk.helper.AppConfig
import com.payment.paymentsdk.helper.extensions.toJson
import com.payment.paymentsdk.integrationmodels.PaymentSdkConfigurationDetails
import com.payment.paymentsdk.integrationmodels.PaymentSdkError
import com.payment.paymentsdk.integrationmodels.PaymentSdkTransactionDetails
import com.payment.paymentsdk.samsungpay.view.SamsungPayFragment
import com.payment.paymentsdk.sharedclasses.interfaces.ActivityReturnResult
import com.payment.paymentsdk.sharedclasses.sealed.ValidationState
import com.payment.paymentsdk.sharedclasses.validator.ConfigurationValidator
import com.payment.paymentsdk.tokenizationpayment.view.PaymentFragment as TokenizationFragment

/**
 * The SDK's screen. An app starts it with the configuration (EXTRA_CONFIGURATION) and the payment
 * to make (EXTRA_PAYMENT: PAYMENT_CARD, PAYMENT_APMS, PAYMENT_TOKENISED or PAYMENT_SAMSUNG_PAY, with
 * EXTRA_TRANSACTION_ID for the last), and gets back RESULT_OK with the transaction as JSON in
 * EXTRA_TRANSACTION, RESULT_FIRST_USER with the error as JSON in EXTRA_ERROR, or RESULT_CANCELED.
 */
class PaymentActivity : FragmentActivity(), ActivityReturnResult, PaymentInProgressListener {

    /**
     * Holds at most one running timer, and is null when none is running.
     */
    private var countdownTimer: CountDownTimer? = null

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing configuration is null. With a null config or any state other than Valid, the
        // caller gets an error with code -1 and the state's text, and nothing else is set up.
        val config = intent.getParcelableExtra<PaymentSdkConfigurationDetails>(EXTRA_CONFIGURATION)
        val payment = intent.getStringExtra(EXTRA_PAYMENT) ?: PAYMENT_CARD
        val validator = ConfigurationValidator(config)
        // Alternative methods are checked only for an APMS payment.
        validator.validate(checkAlternativePaymentMethods = payment == PAYMENT_APMS)
        val state = validator.getState()
        if (config == null || state != ValidationState.Valid) {
            returnErrorToTheCaller(PaymentSdkError(-1, state.toString(), null))
            return
        }
        AppConfig.apiKey = config.serverKey.orEmpty()
        AppConfig.sessionToken = config.clientKey.orEmpty()
        // This runs only on first creation. After recreation the fragment manager restores the
        // fragment already shown, and replacing it would swap in a fresh one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, paymentFragment(payment, config))
                .commit()
        }
    }

    /**
     * Any unknown kind, e.g. "paypal", falls through to the card screen. The Samsung Pay
     * transaction id may be null.
     */
    private fun paymentFragment(payment: String, config: PaymentSdkConfigurationDetails): Fragment = when (payment) {
        PAYMENT_APMS -> ApmsFragment.newInstance(config)
        PAYMENT_TOKENISED -> TokenizationFragment.newInstance(config)
        PAYMENT_SAMSUNG_PAY -> SamsungPayFragment.newInstance(config, intent.getStringExtra(EXTRA_TRANSACTION_ID))
        else -> CardPaymentFragment.newInstance(config)
    }

    override fun returnPaymentFinishedToTheCaller(details: PaymentSdkTransactionDetails) {
        setResult(RESULT_OK, Intent().putExtra(EXTRA_TRANSACTION, details.toJson()))
        finish()
    }

    override fun returnErrorToTheCaller(error: PaymentSdkError) {
        setResult(RESULT_FIRST_USER, Intent().putExtra(EXTRA_ERROR, error.toJson()))
        finish()
    }

    override fun returnCancelToTheCaller() {
        setResult(RESULT_CANCELED)
        finish()
    }

    /**
     * A payment that is over stops the countdown.
     */
    override fun setPaymentInProgress(inProgress: Boolean) {
        // Passing true changes nothing here.
        if (!inProgress) cancelCountdownTimer()
    }

    /**
     * The payer has PAYMENT_TIMEOUT_MS to pay; after that the payment is cancelled to the app.
     */
    fun startCountdownTimer() {
        // Cancelling first keeps a single timer, so a restart resets the full five minutes.
        cancelCountdownTimer()
        // With the interval equal to the whole time, the ticks carry nothing, and onFinish fires
        // once, 300,000 ms after start.
        countdownTimer = object : CountDownTimer(PAYMENT_TIMEOUT_MS, PAYMENT_TIMEOUT_MS) {
            override fun onTick(millisUntilFinished: Long) = Unit
            override fun onFinish() = returnCancelToTheCaller()
        }.start()
    }

    fun cancelCountdownTimer() {
        countdownTimer?.cancel()
        countdownTimer = null
    }

    override fun onDestroy() {
        // Stops a pending onFinish from setting a result on a destroyed screen.
        cancelCountdownTimer()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_CONFIGURATION = "configuration"
        const val EXTRA_PAYMENT = "payment"
        const val EXTRA_TRANSACTION_ID = "transactionId"
        const val EXTRA_TRANSACTION = "transaction"
        const val EXTRA_ERROR = "error"
        const val PAYMENT_CARD = "card"
        const val PAYMENT_APMS = "apms"
        const val PAYMENT_TOKENISED = "tokenised"
        const val PAYMENT_SAMSUNG_PAY = "samsungpay"
        /**
         * 5 × 60 × 1000 = 300,000 ms.
         */
        const val PAYMENT_TIMEOUT_MS = 5 * 60 * 1000L
    }
}
