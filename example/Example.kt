/*
 * Runs the host app under Robolectric and, when arguments are given, drives one payment from start
 * to finish. The arguments are parsed once into args and feed a PaymentSdkConfigurationDetails.
 * pay() launches PaymentActivity through MainActivity's result registry, builds the screen from
 * the recorded intent, fills in the card form and taps Pay. awaitFinish() then runs the main
 * looper until the screen finishes, posting any redirect page through completePage(), and the
 * screen's result is handed back to MainActivity's callback. The completed set is shared by pay()
 * and awaitFinish(), so each redirect page is handled once.
 */
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.WebView
import android.widget.CheckBox
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import com.payment.paymentsdk.PaymentActivity
import com.payment.paymentsdk.R
import com.payment.paymentsdk.creditcard.view.cardform.view.CardForm
import com.payment.paymentsdk.d3s.view.D3sFragment
import com.payment.paymentsdk.helper.AppConfig
import com.payment.paymentsdk.integrationmodels.PaymentSdkApms
import com.payment.paymentsdk.integrationmodels.PaymentSdkBillingDetails
import com.payment.paymentsdk.integrationmodels.PaymentSdkCardDiscount
import com.payment.paymentsdk.integrationmodels.PaymentSdkConfigurationDetails
import com.payment.paymentsdk.integrationmodels.PaymentSdkShippingDetails
import com.payment.paymentsdk.integrationmodels.PaymentSdkTokenise
import com.payment.paymentsdk.save_cards.entities.PaymentSDKSavedCardInfo
import com.getbouncer.cardscan.ui.f
import com.getbouncer.cardscan.ui.h
import com.google.gson.JsonParser
import gateway.PaymentGateway
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import mx.taltebex.itaxidriver.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start: does the host app's part under Robolectric. It launches MainActivity, the
 * app's launcher activity, and prints what it shows. Given a card (example.args, e.g.
 * `number=4111111111111111 expiry=12/39 cvv=123 holder="Jane Payer" amount=20 currency=AED`), or
 * another payment (`payment=apms|tokenised|samsungpay`), it starts the gateway stand-in, starts
 * PaymentActivity from MainActivity as the app's payment plugin would, types the card into the card
 * screen, taps Pay and prints what MainActivity gets back.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Each key=value pair becomes a map entry. A quoted value may hold spaces and loses its
     * quotes, so holder="Jane Payer" maps holder to Jane Payer. When a key repeats, the later one
     * wins, and without the property the map is empty.
     */
    private val args = Regex("(\\w+)=(\"[^\"]*\"|\\S+)").findAll(System.getProperty("example.args").orEmpty())
        .associate { it.groupValues[1] to it.groupValues[2].trim('"') }

    @Test fun run() {
        // setup() takes the activity through create, start, resume and visible, so its content
        // views exist when they are printed.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("${main.javaClass.simpleName} started: \"${main.title}\"")
        printViews(main.window.decorView.findViewById(android.R.id.content), "  ")
        // With no arguments, only MainActivity's screen is printed.
        if (args.isEmpty()) return

        val gateway = PaymentGateway("42", "SK-example-server-key", "CK-example-client-key-0123456789").start()
        // AppConfig.gatewayUrl is pointed at the started gateway before any payment screen is
        // built.
        AppConfig.gatewayUrl = gateway.url
        // Missing arguments fall back to defaults, e.g. no amount gives 20.0 and no currency gives
        // AED. The tokenise value and each name in methods go through valueOf, so an unknown name
        // throws IllegalArgumentException. request3DS is true exactly when savedCard is given.
        val config = PaymentSdkConfigurationDetails(
            profileId = "42", serverKey = "SK-example-server-key", clientKey = "CK-example-client-key-0123456789",
            amount = args["amount"]?.toDouble() ?: 20.0, currencyCode = args["currency"] ?: "AED",
            cartId = args["cart"] ?: "cart-1", cartDescription = args["description"] ?: "Taxi ride",
            merchantCountry = "AE", customerIp = "10.0.0.1",
            billingDetails = PaymentSdkBillingDetails("Dubai", "AE", "payer@example.com", args["holder"], "+971500000000", "Dubai", "1 Main St"),
            shippingDetails = PaymentSdkShippingDetails("Cairo", "EG", "payer@example.com", args["holder"], "+20100000000", "Cairo", "2 Nile St"),
            showBillingInfo = args["billing"] == "show", showShippingInfo = args["shipping"] == "show",
            screenTitle = args["title"], tokenFormat = args["tokenFormat"],
            tokeniseType = PaymentSdkTokenise.valueOf(args["tokenise"] ?: "NONE"),
            cardDiscount = args["discount"]?.split(",")?.map {
                // Each discount is prefix:value. For example, 4111:10% gives prefix 4111, amount
                // 10.0 and a percentage flag of true, while 4111:5 gives 5.0 and false. An entry
                // without a colon throws when it is destructured.
                val (prefix, value) = it.split(":")
                PaymentSdkCardDiscount(listOf(prefix), value.trimEnd('%').toDouble(), "$value off $prefix", value.endsWith("%"))
            },
            savedCardInfo = args["savedCard"]?.let { PaymentSDKSavedCardInfo(it, args["cardType"]) },
            token = args["token"], request3DS = args["savedCard"] != null,
            alternativePaymentMethods = args["methods"]?.split(",")?.map(PaymentSdkApms::valueOf),
            transactionReference = args["transactionReference"]
        )
        val payment = args["payment"] ?: PaymentActivity.PAYMENT_CARD
        if (payment == PaymentActivity.PAYMENT_TOKENISED && config.token == null) {
            println("A recurring payment needs a token that the gateway issued: the card is paid and saved first.")
            // copy() leaves config untouched, so only this first payment uses MERCHANT_MANDATORY
            // and, without a tokenFormat argument, the format "2".
            val first = pay(main, config.copy(tokeniseType = PaymentSdkTokenise.MERCHANT_MANDATORY, tokenFormat = config.tokenFormat ?: "2"))
            val transaction = JsonParser.parseString(first?.data?.getStringExtra(PaymentActivity.EXTRA_TRANSACTION)).asJsonObject
            // config is changed in place, so the pay() below sends the token and
            // transactionReference read from the first payment's transaction JSON.
            config.token = transaction["token"].asString
            config.transactionReference = transaction["transactionReference"].asString
        }
        pay(main, config, payment)
        // The gateway is shut down only after every payment in this run, including the first
        // tokenising one.
        gateway.shutdown()
    }

    /** Starts PaymentActivity from MainActivity, fills in the card screen and taps Pay, and prints what comes back. */
    private fun pay(main: MainActivity, config: PaymentSdkConfigurationDetails, payment: String = PaymentActivity.PAYMENT_CARD): ActivityResult? {
        var result: ActivityResult? = null
        // The registry key joins the number of redirect pages handled so far with the payment
        // kind. The callback only stores the result, and it runs when receiveResult below delivers
        // it.
        main.activityResultRegistry.register("payment${completed.size}-$payment", ActivityResultContracts.StartActivityForResult()) { result = it }
            .launch(Intent(main, PaymentActivity::class.java).putExtra(PaymentActivity.EXTRA_CONFIGURATION, config)
                .putExtra(PaymentActivity.EXTRA_PAYMENT, payment).putExtra(PaymentActivity.EXTRA_TRANSACTION_ID, args["transactionId"]))
        // Under Robolectric the launch starts nothing. The shadow records the intent, and the
        // screen is built from that intent by hand.
        val started = shadowOf(main).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(PaymentActivity::class.java, started.intent).setup().get()
        // Runs the fragment transaction committed in onCreate, so the card form is in the view
        // tree before it is looked up.
        idle()
        // When the screen has no card form, findViewById returns null and filling in and tapping
        // are skipped, but awaitFinish still waits.
        screen.findViewById<CardForm>(R.id.card_form)?.apply {
            // scan takes number/month/year/holder, e.g. 4111111111111111/12/39/Jane. Fewer than
            // four parts throws when the list is destructured.
            args["scan"]?.split("/")?.let { (number, month, year, holder) ->
                f.nextCard = h.c(number, holder, month, year)
                val now = SystemClock.uptimeMillis()
                // The touch is an ACTION_UP far along the x axis, toward the field's end drawable.
                cardEditText.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10_000f, 1f, 0))
            }
            // A saved card brings its own number, expiry and holder, so only the CVV is typed.
            if (config.savedCardInfo == null) {
                args["number"]?.let(cardEditText::setText)
                args["expiry"]?.let(expirationDateEditText::setText)
                args["holder"]?.let(cardholderNameEditText::setText)
            }
            // With no cvv argument, the field is set to null, which clears it.
            cvvEditText.setText(args["cvv"])
            // save=yes checks the box and any other value clears it. Without the argument, the box
            // stays as the screen set it.
            args["save"]?.let { screen.findViewById<CheckBox>(R.id.cb_save_card).isChecked = it == "yes" }
            // Lets work posted by the text changes run before the form is printed.
            idle()
            println("PaymentActivity, filled in:")
            printViews(screen.findViewById(android.R.id.content), "  ")
            screen.findViewById<Button>(R.id.pt2_pay_button_id).performClick()
        }
        awaitFinish(screen)
        // Hands the screen's result code and data to MainActivity, which routes them to the
        // callback registered above and so fills result.
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        // RESULT_FIRST_USER is the code PaymentActivity sets with an error, so every code other
        // than OK and CANCELED is printed under that name.
        val code = when (result?.resultCode) {
            Activity.RESULT_OK -> "RESULT_OK"
            Activity.RESULT_CANCELED -> "RESULT_CANCELED"
            else -> "RESULT_FIRST_USER (error)"
        }
        // Prints every extra as key=value, e.g. transaction= followed by the transaction JSON.
        println("MainActivity got back $code: ${result?.data?.extras?.let { e -> e.keySet().joinToString { "$it=${e.get(it)}" } }}")
        return result
    }

    /**
     * Runs every task queued on the paused main looper now.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Holds the redirect pages already posted. add() returns false for a page already in the set,
     * so takeIf skips it and each page is completed once.
     */
    private val completed = mutableSetOf<D3sFragment>()

    /** Waits for the payment to finish; a redirect page on the way is completed as the payer would. */
    private fun awaitFinish(activity: PaymentActivity) {
        // Ten seconds of wall time bound the wait, so a screen that never finishes still ends the
        // loop.
        val deadline = System.currentTimeMillis() + 10_000
        while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
            idle()
            activity.supportFragmentManager.fragments.filterIsInstance<D3sFragment>().firstOrNull()?.takeIf(completed::add)?.let(::completePage)
            // The pause lets work on other threads move on between looper runs.
            Thread.sleep(20)
        }
        // Lists each field still showing an error, e.g. the card number's hint with its message.
        if (!activity.isFinishing) println("PaymentActivity is still open: ${fieldErrors(activity.findViewById(android.R.id.content))}")
    }

    /**
     * Under Robolectric a WebView loads nothing: the page's form is posted here, and where it
     * redirects is handed to the page's WebViewClient, as the WebView would.
     */
    private fun completePage(page: D3sFragment) {
        // Returns when the fragment's view is missing or is not a WebView.
        val webView = page.view as? WebView ?: return
        // The shadow keeps the last URL passed to loadUrl, and when none was loaded there is
        // nothing to post.
        val url = shadowOf(webView).lastLoadedUrl ?: return
        println("Redirect page: $url")
        // Redirects are not followed, so the Location header of the first response is read. use()
        // closes the response.
        val location = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(url).post(ByteArray(0).toRequestBody()).build()).execute()
            .use { it.header("Location") }
        println("The payer completes it; it returns to $location")
        // The page's client learns of the return URL just as it would when a WebView starts
        // loading that page.
        page.webViewClient.onPageStarted(webView, location, null)
    }

    /**
     * Walks the tree depth-first, and each TextView with an error adds "hint: error".
     */
    private fun fieldErrors(view: View): List<String> =
        (if (view is TextView && view.error != null) listOf("${view.hint}: ${view.error}") else emptyList()) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { fieldErrors(group.getChildAt(it)) } } ?: emptyList())

    private fun printViews(view: View, indent: String) {
        // Hidden or gone views are skipped together with their whole subtree.
        if (view.visibility != View.VISIBLE) return
        // A TextView shows its text in quotes, otherwise its hint in parentheses, otherwise
        // nothing.
        val text = (view as? TextView)?.let { if (it.text.isNotEmpty()) ": \"${it.text}\"" else it.hint?.let { h -> " (${h})" } } ?: ""
        println("$indent${view.javaClass.simpleName}$text")
        (view as? ViewGroup)?.let { group -> (0 until group.childCount).forEach { printViews(group.getChildAt(it), "$indent  ") } }
    }
}
