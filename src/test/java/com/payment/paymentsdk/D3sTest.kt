/*
 * Covers payments that pass through a 3-D Secure page: completing it gives an approved
 * transaction, returning early gives the follow-up query's error, and back cancels. Each test
 * starts from securePage, which pays with a card that the test gateway sends to the page.
 */
package com.payment.paymentsdk

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class D3sTest : ScreenTest() {
    private fun securePage(): Pair<PaymentActivity, com.payment.paymentsdk.d3s.view.D3sFragment> {
        val activity = launch(config())
        // This card number makes the test gateway answer with a redirect instead of a finished
        // transaction.
        typeCard(activity, "4000000000000002")
        pay(activity)
        return activity to awaitPage(activity)
    }

    @Test fun aSecureCardIsApprovedThroughItsPage() {
        val (activity, page) = securePage()
        // Completing the page normally leads to a follow-up query that returns the approved
        // transaction.
        completePage(page)
        val (code, transaction) = result(activity)
        assertEquals(Activity.RESULT_OK, code)
        assertEquals("A", transaction!!["responseStatus"].asString)
        assertEquals("cart-1", transaction["cartID"].asString)
    }

    @Test fun thePageReturningBeforeItIsDoneGivesTheQuerysError() {
        val (activity, page) = securePage()
        // Returning without posting the page makes the follow-up query fail with code 4.
        completePage(page, post = false)
        val (code, error) = result(activity)
        assertEquals(Activity.RESULT_FIRST_USER, code)
        assertEquals(4, error!!["code"].asInt)
    }

    @Test fun backOnThePageCancels() {
        val (activity, _) = securePage()
        // Back on the page cancels at once; no dialog has to be confirmed here.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED to null, result(activity))
    }
}
