/*
 * Runs PaymentActivity through ScreenTest for payments that take no typed card: alternative
 * methods, recurring payments on a stored token and Samsung Pay. Each test judges the result code
 * and the responseStatus the screen hands back. A test launches the screen with a copy of config()
 * and lets the local PaymentGateway answer, then reads the finished activity's result. Alternative
 * methods also need their redirect page completed in between. The gateway's payments counter
 * starts at zero in each test and shows how many payment requests reached it.
 */
package com.payment.paymentsdk

import android.app.Activity
import com.payment.paymentsdk.creditcard.model.CardRequestBuilder
import com.payment.paymentsdk.creditcard.model.repo.CardRepository
import com.payment.paymentsdk.integrationmodels.PaymentSdkApms
import com.payment.paymentsdk.sharedclasses.model.TransactionResult
import com.payment.paymentsdk.sharedclasses.utils.SdkServiceUtils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OtherPaymentsTest : ScreenTest() {
    /**
     * Pairs the result code with the transaction's responseStatus, which the gateway sets to "A"
     * when approved and "D" when declined. The !! fails the test when the screen returned no JSON,
     * and an error body has no responseStatus, so this helper suits only screens that end in a
     * transaction.
     */
    private fun status(activity: Activity) = result(activity).let { (code, body) -> code to body!!["responseStatus"].asString }

    @Test fun alternativeMethodsPayThroughTheirPage() {
        val activity = launch(config().copy(alternativePaymentMethods = listOf(PaymentSdkApms.STC_PAY)), PaymentActivity.PAYMENT_APMS)
        // The gateway answers any request with payment methods with a page, and posting that page
        // approves the transaction, so "A" shows the screen went through the page and back.
        completePage(awaitPage(activity))
        assertEquals(Activity.RESULT_OK to "A", status(activity))
    }

    @Test fun aRecreatedScreenSendsItsPaymentOnce() {
        val apms = launch(config().copy(alternativePaymentMethods = listOf(PaymentSdkApms.STC_PAY)), PaymentActivity.PAYMENT_APMS, recreated = true)
        completePage(awaitPage(apms))
        assertEquals(Activity.RESULT_OK to "A", status(apms))
        // The counter grows once per call to the gateway's pay, so 1 here means the recreated
        // screen did not send its request a second time; it goes on to 2 and 3 as this test
        // launches more screens.
        assertEquals(1, gateway.payments)
        val recurring = config().copy(token = "unknown", tokenFormat = "2", transactionReference = "TST0000001")
        // A token the gateway never issued declines the recurring request, yet the screen still
        // ends with RESULT_OK: a decline is a finished transaction, not an error.
        assertEquals(Activity.RESULT_OK to "D", status(launch(recurring, PaymentActivity.PAYMENT_TOKENISED, recreated = true)))
        assertEquals(2, gateway.payments)
        // With a wallet transaction id, the gateway approves a request that carries no card.
        assertEquals(Activity.RESULT_OK to "A", status(launch(config(), PaymentActivity.PAYMENT_SAMSUNG_PAY, "wallet-tx-1", recreated = true)))
        assertEquals(3, gateway.payments)
    }

    @Test fun alternativeMethodsMustBeGiven() {
        val (code, error) = result(launch(config(), PaymentActivity.PAYMENT_APMS))
        // Without alternative methods the screen ends with RESULT_FIRST_USER, and result() reads
        // the error JSON from EXTRA_ERROR; its msg names the problem.
        assertEquals(Activity.RESULT_FIRST_USER to "AlternativePaymentMethodsMissing", code to error!!["msg"].asString)
    }

    @Test fun aRecurringPaymentNeedsATokenTheGatewayIssued() {
        val issued = runBlocking {
            // Issues a real token first. The gateway adds a token to an approved card answer only
            // when tokenFormat is sent, and the builder sends it only after
            // setTokenFormatEnabled(true). The cast fails the test if the card is not approved.
            CardRepository(SdkServiceUtils(SERVER_KEY)).submit(CardRequestBuilder(config().copy(tokenFormat = "2")).setCardNumber("4111111111111111")
                .setCvv("123").setExpiryMonth("12").setExpiryYear("39").setHolderName("Jane").setTokenFormatEnabled(true).build())
        } as TransactionResult.Success
        val recurring = config().copy(token = issued.value.token, tokenFormat = "2", transactionReference = issued.value.tranRef)
        assertEquals(Activity.RESULT_OK to "A", status(launch(recurring, PaymentActivity.PAYMENT_TOKENISED)))
        // Swapping only the token for one the gateway never stored turns the same recurring
        // request to "D".
        assertEquals(Activity.RESULT_OK to "D", status(launch(recurring.copy(token = "unknown"), PaymentActivity.PAYMENT_TOKENISED)))
    }

    @Test fun samsungPayWithTheWalletsTransactionId() {
        assertEquals(Activity.RESULT_OK to "A", status(launch(config(), PaymentActivity.PAYMENT_SAMSUNG_PAY, "wallet-tx-1")))
        // Without a transaction id, the same launch is declined.
        assertEquals(Activity.RESULT_OK to "D", status(launch(config(), PaymentActivity.PAYMENT_SAMSUNG_PAY)))
    }
}
