/*
 * Runs card payments end to end against the test gateway in the ScreenTest base: approval,
 * decline, a gateway error, a lost network, invalid fields, an invalid configuration, the payment
 * countdown and back. Each test reads the activity's result through result(): RESULT_OK with the
 * transaction for finished payments, RESULT_FIRST_USER with an error for failures, and
 * RESULT_CANCELED with no data for cancels.
 */
package com.payment.paymentsdk

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.payment.paymentsdk.creditcard.view.cardform.view.CardForm
import com.payment.paymentsdk.helper.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CardPaymentTest : ScreenTest() {
    @Test fun anApprovedCardComesBackToTheApp() {
        val activity = launch(config())
        // The number is typed with spaces and is still accepted.
        typeCard(activity, "4111 1111 1111 1111")
        pay(activity)
        val (code, transaction) = result(activity)
        assertEquals(Activity.RESULT_OK, code)
        assertEquals("A", transaction!!["responseStatus"].asString)
        assertEquals("cart-1", transaction["cartID"].asString)
        // Paying stores the configuration's server key in AppConfig.apiKey, the value that gateway
        // requests read.
        assertEquals(SERVER_KEY, AppConfig.apiKey)
    }

    @Test fun aDeclinedCardComesBackFinished() {
        val activity = launch(config())
        // The form takes a CVV of three or four digits; the gateway wants three for a Visa card.
        typeCard(activity, "4111111111111111", cvv = "1234")
        pay(activity)
        val (code, transaction) = result(activity)
        // A declined payment is still a finished transaction, so it returns RESULT_OK with status
        // "D", not an error code.
        assertEquals(Activity.RESULT_OK, code)
        assertEquals("D", transaction!!["responseStatus"].asString)
    }

    @Test fun theGatewaysErrorAndTheNetworkDown() {
        val wrongKey = launch(config().copy(serverKey = "wrong"))
        typeCard(wrongKey, "4111111111111111")
        pay(wrongKey)
        // A wrong server key gets the gateway's error body with code 1, which read turns into
        // Error.
        assertEquals(Activity.RESULT_FIRST_USER to 1, result(wrongKey).let { it.first to it.second!!["code"].asInt })

        val down = launch(config())
        // Shutting the gateway down makes the call fail with IOException, so NetworkError yields
        // the network error message.
        gateway.shutdown()
        typeCard(down, "4111111111111111")
        pay(down)
        val (code, error) = result(down)
        assertEquals(Activity.RESULT_FIRST_USER, code)
        assertEquals(down.getString(R.string.payment_sdk_error_network), error!!["msg"].asString)
    }

    @Test fun anInvalidCardFieldSendsNothing() {
        val activity = launch(config())
        // Each field is wrong: the number fails its checksum, month 13 does not exist, the CVV has
        // a letter, and the holder name is blank.
        typeCard(activity, "4111111111111112", expiry = "13/39", cvv = "12a", holder = " ")
        pay(activity)
        idle()
        val form = activity.findViewById<CardForm>(R.id.card_form)
        listOf(form.cardEditText, form.expirationDateEditText, form.cvvEditText, form.cardholderNameEditText).forEach { assertNotNull(it.error) }
        // A field error stops the payment before any request, so the screen stays open.
        assertFalse(activity.isFinishing)
        typeCard(activity, "4111111111111111", expiry = "01/20")
        pay(activity)
        assertNull(form.cardEditText.error)
        // The fixed number clears its error, but 01/20 is past, so the expiry still blocks
        // payment.
        assertNotNull(form.expirationDateEditText.error)
        assertFalse(activity.isFinishing)
    }

    @Test fun anInvalidConfigurationGoesBackAtOnce() {
        // AE is not a three-letter currency code, so validation ends the activity before any
        // payment.
        val (code, error) = result(launch(config().copy(currencyCode = "AE")))
        assertEquals(Activity.RESULT_FIRST_USER, code)
        assertEquals(-1, error!!["code"].asInt)
        // Configuration errors come back with code -1 and the ValidationState's toString as the
        // message.
        assertEquals("InvalidCurrencyCode(isMissing=false)", error["msg"].asString)
    }

    @Test fun theCountdownCancelsUntilPayIsTapped() {
        val tapped = launch(config())
        pay(tapped)
        val waiting = launch(config())
        // Advancing the looper by the whole timeout affects both activities. Only the one where
        // pay was not tapped cancels.
        ShadowLooper.idleMainLooper(PaymentActivity.PAYMENT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        assertFalse(tapped.isFinishing)
        assertEquals(Activity.RESULT_CANCELED to null, result(waiting))
    }

    @Test fun backAsksThenCancels() {
        val activity = launch(config())
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(Activity.RESULT_CANCELED to null, result(activity))
    }
}
