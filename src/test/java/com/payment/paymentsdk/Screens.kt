/*
 * Gives screen tests a shared harness: a local PaymentGateway per test, a launcher for
 * PaymentActivity with a configuration and payment kind, helpers that fill and submit the card
 * form, and waits for the redirect page and for the activity's result. A test calls launch,
 * optionally drives the form or the page, then calls result. The waits drain the main looper in a
 * loop because answers can arrive after launch has returned.
 */
package com.payment.paymentsdk

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import android.webkit.WebView
import com.payment.paymentsdk.creditcard.view.cardform.view.CardForm
import com.payment.paymentsdk.d3s.view.D3sFragment
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import com.payment.paymentsdk.helper.AppConfig
import com.payment.paymentsdk.integrationmodels.PaymentSdkConfigurationDetails
import gateway.PaymentGateway
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts PaymentActivity as an app does, against a running gateway stand-in, and reads what it
 * returns.
 */
abstract class ScreenTest {
    /**
     * A new gateway per test instance, so its transactions, tokens and payment count start empty
     * for each test.
     */
    protected val gateway = PaymentGateway(PROFILE_ID, SERVER_KEY, CLIENT_KEY)

    @Before fun startGateway() {
        // Set before any launch, because the screen's requests go to AppConfig.gatewayUrl.
        AppConfig.gatewayUrl = gateway.start().url
    }

    @After fun stopGateway() = gateway.shutdown()

    /** recreated: the screen is recreated (as on a rotation) while its request is on the way. */
    protected fun launch(config: PaymentSdkConfigurationDetails, payment: String = PaymentActivity.PAYMENT_CARD, transactionId: String? = null, recreated: Boolean = false): PaymentActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), PaymentActivity::class.java)
            .putExtra(PaymentActivity.EXTRA_CONFIGURATION, config)
            .putExtra(PaymentActivity.EXTRA_PAYMENT, payment)
            .putExtra(PaymentActivity.EXTRA_TRANSACTION_ID, transactionId)
        // setup() takes the activity through create, start and resume, and recreate() runs before
        // the looper is drained. get() returns the current instance, and idle() then runs whatever
        // was posted.
        return Robolectric.buildActivity(PaymentActivity::class.java, intent).setup().apply { if (recreated) recreate() }.get().also { idle() }
    }

    /**
     * Runs every task queued on Robolectric's main looper, which these tests drive by hand.
     */
    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    protected fun typeCard(activity: Activity, number: String, expiry: String = "12/39", cvv: String = "123", holder: String = "Jane Card") {
        activity.findViewById<CardForm>(R.id.card_form).apply {
            // Fills the CardForm's fields directly; the default expiry 12/39 lies in the future,
            // which the gateway checks.
            cardEditText.setText(number)
            expirationDateEditText.setText(expiry)
            cvvEditText.setText(cvv)
            cardholderNameEditText.setText(holder)
        }
    }

    protected fun pay(activity: Activity) {
        activity.findViewById<Button>(R.id.pt2_pay_button_id).performClick()
    }

    /** Waits for the redirect page that the gateway's answer opens. */
    protected fun awaitPage(activity: PaymentActivity): D3sFragment {
        // Polls for up to 10 seconds, draining the looper and sleeping 20 ms each round, because
        // the answer that opens the page can come after launch returns.
        val deadline = System.currentTimeMillis() + 10_000
        while (activity.supportFragmentManager.fragments.none { it is D3sFragment } && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(20)
        }
        // After the deadline, this fails the test if there is no fragment or the newest one is not
        // the page.
        return activity.supportFragmentManager.fragments.last() as D3sFragment
    }

    /** Completes the page as the payer would, and hands where it went to the page's WebViewClient. */
    protected fun completePage(page: D3sFragment, post: Boolean = true) {
        // The page's root view is its WebView, and the URL it last loaded is the gateway's /page/
        // address for the transaction.
        val webView = page.requireView() as WebView
        val url = shadowOf(webView).lastLoadedUrl
        // With post, the page is posted with an empty body and redirects are not followed. That
        // approves the transaction and captures the gateway's 302 Location, the return URL plus
        // ?tranRef=. Without post, the bare return URL is used and the gateway's transaction stays
        // unfinished.
        val location = if (!post) gateway.url + "payment/return" else
            OkHttpClient.Builder().followRedirects(false).build()
                .newCall(Request.Builder().url(url).post(ByteArray(0).toRequestBody()).build()).execute()
                .use { it.header("Location")!! }
        // Robolectric's WebView loads nothing, so the page's client is told of the navigation by
        // hand.
        page.webViewClient.onPageStarted(webView, location, null)
    }

    /** Waits for the activity to finish, and gives its result code and JSON. */
    protected fun result(activity: Activity): Pair<Int, JsonObject?> {
        val deadline = System.currentTimeMillis() + 10_000
        // Same polling as awaitPage, until the activity finishes or 10 seconds pass.
        while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(20)
        }
        assertTrue("the payment screen did not finish", activity.isFinishing)
        val shadow = shadowOf(activity)
        // A transaction JSON takes precedence over an error JSON; with no result intent or neither
        // extra, data and the returned JSON are null.
        val data = shadow.resultIntent?.let { it.getStringExtra(PaymentActivity.EXTRA_TRANSACTION) ?: it.getStringExtra(PaymentActivity.EXTRA_ERROR) }
        return shadow.resultCode to data?.let { JsonParser.parseString(it).asJsonObject }
    }
}
