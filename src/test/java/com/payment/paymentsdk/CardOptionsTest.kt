/*
 * Robolectric tests of the card screen's optional features: discounts, the billing and shipping
 * sections, saving the card, paying with a saved card under 3-D Secure, title and logo, and the
 * card scanner. Each test launches PaymentActivity through the ScreenTest helpers with a variant
 * of config() from Fixtures, then checks views and the result handed back. The private helpers
 * read text, fetch the card screen fragment, and force RecyclerView rows into existence, because
 * Robolectric does not lay views out on its own.
 */
package com.payment.paymentsdk

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Paint
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.getbouncer.cardscan.ui.f
import com.getbouncer.cardscan.ui.h
import com.payment.paymentsdk.creditcard.model.CardRequestBuilder
import com.payment.paymentsdk.creditcard.model.repo.CardRepository
import com.payment.paymentsdk.creditcard.view.CountryPickerFragment
import com.payment.paymentsdk.creditcard.view.DiscountTitlesFragment
import com.payment.paymentsdk.creditcard.view.cardform.view.CardForm
import com.payment.paymentsdk.integrationmodels.PaymentSdkCardDiscount
import com.payment.paymentsdk.integrationmodels.PaymentSdkTokenise
import com.payment.paymentsdk.save_cards.entities.PaymentSDKSavedCardInfo
import com.payment.paymentsdk.sharedclasses.model.TransactionResult
import com.payment.paymentsdk.sharedclasses.utils.SdkServiceUtils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CardOptionsTest : ScreenTest() {
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The card screen is taken to be the activity's first fragment. Sheets opened from it, such as
     * the discount list and the country picker, are found in its child fragment manager.
     */
    private fun Activity.cardScreen(): Fragment = (this as PaymentActivity).supportFragmentManager.fragments.first()

    private fun RecyclerView.rows(): List<TextView> {
        // Without measure and layout, the RecyclerView binds no children and childCount stays 0.
        measure(0, 0)
        // The 10000-pixel height lets long lists bind many rows, but rows below that height are
        // never bound and cannot be found.
        layout(0, 0, 1000, 10000)
        // Each row is read through android.R.id.text1, so the row layouts must use that id.
        return (0 until childCount).map { getChildAt(it).findViewById(android.R.id.text1) }
    }

    @Test fun discounts() {
        // The discounts are 10 percent off cards starting 4111, a fixed 5 off for 5200 or 411111,
        // and a fixed 1 off for 3700, all against the fixture amount of 20.0 AED.
        val activity = launch(config().copy(cardDiscount = listOf(
            PaymentSdkCardDiscount(listOf("4111"), 10.0, "Ten off Visa", true),
            PaymentSdkCardDiscount(listOf("5200", "411111"), 5.0, "Five off", false),
            PaymentSdkCardDiscount(listOf("3700"), 1.0, "One off Amex", false)
        )))
        assertEquals("Ten off Visa", activity.text(R.id.payment_sdk_discount_title_1))
        assertEquals("Five off", activity.text(R.id.payment_sdk_discount_title_2))
        // Only two titles show inline, while the link counts all three configured discounts.
        assertEquals("See all 3 discounts", activity.text(R.id.payment_sdk_discount_see_all))

        activity.findViewById<View>(R.id.payment_sdk_discount_see_all).performClick()
        idle()
        val sheet = activity.cardScreen().childFragmentManager.fragments.single() as DiscountTitlesFragment
        // The sheet lists every title in configuration order, including the third, which has no
        // inline slot.
        assertEquals(listOf("Ten off Visa", "Five off", "One off Amex"),
            sheet.requireView().findViewById<RecyclerView>(R.id.payment_sdk_recyclerView).rows().map { it.text.toString() })

        // The longest matching prefix wins: 411111 is a fixed 5 off.
        typeCard(activity, "4111111111111111")
        // The amount is 20.0 less the fixed 5, giving 15.0, shown with the currency name for AED.
        assertEquals("15.0 UAE Dirham", activity.text(R.id.pt_tv_amount))
        val original = activity.findViewById<TextView>(R.id.pt_tv_original_amount)
        assertEquals("20.0 UAE Dirham", original.text.toString())
        // The undiscounted amount stays visible with strike-through paint while a discount
        // applies.
        assertTrue(original.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        typeCard(activity, "4111222233334444")
        // This number matches only the 4111 prefix: 10 percent of 20.0 is 2.0, leaving 18.0.
        assertEquals("18.0 UAE Dirham", activity.text(R.id.pt_tv_amount))
        typeCard(activity, "5105105105105100")
        // 5105 matches none of the prefixes, so the full amount returns and the struck-through
        // original is hidden.
        assertEquals("20.0 UAE Dirham", activity.text(R.id.pt_tv_amount))
        assertEquals(View.GONE, original.visibility)
    }

    @Test fun billingAndShippingSections() {
        val activity = launch(config().copy(
            showBillingInfo = true, showShippingInfo = true, forceShippingInfoValidation = true,
            linkBillingNameWithCardHolderName = false, billingDetails = billing().copy(countryCode = null, zip = "00000")
        ))
        val billing = activity.findViewById<View>(R.id.payment_sdk_expandable_billing_info)
        val shipping = activity.findViewById<View>(R.id.payment_sdk_expandable_shipping_info)
        assertEquals("Jane Payer", billing.findViewById<TextView>(R.id.payment_sdk_details_name).text.toString())
        // The shipping fixture's code EG is shown as the country name.
        assertEquals("Egypt", shipping.findViewById<TextView>(R.id.payment_sdk_details_country).text.toString())
        val content = billing.findViewById<View>(R.id.payment_sdk_details_content)
        // Tapping the title expands the section's content.
        billing.findViewById<View>(R.id.payment_sdk_details_title).performClick()
        assertEquals(View.VISIBLE, content.visibility)

        typeCard(activity, "4111111111111111")
        pay(activity)
        val error = billing.findViewById<TextView>(R.id.payment_sdk_details_error)
        assertEquals("Country is missing or invalid", error.text.toString())
        // The validation error keeps the activity open and shows the message inside the billing
        // section.
        assertFalse(activity.isFinishing)

        billing.findViewById<View>(R.id.payment_sdk_details_country).performClick()
        idle()
        val picker = activity.cardScreen().childFragmentManager.fragments.single() as CountryPickerFragment
        // The tapped row is found by its text, so Bahrain must be among the rows bound within the
        // forced layout.
        picker.requireView().findViewById<RecyclerView>(R.id.payment_sdk_recyclerView).rows()
            .first { it.text == "Bahrain" }.performClick()
        idle()
        assertEquals("Bahrain", billing.findViewById<TextView>(R.id.payment_sdk_details_country).text.toString())
        // The city is set directly on the shipping field, showing that edits made in the section
        // are picked up at payment.
        shipping.findViewById<TextView>(R.id.payment_sdk_details_city).text = "Giza"
        pay(activity)
        // The section's error is hidden once the billing country is valid.
        assertEquals(View.GONE, error.visibility)
        assertEquals("A", result(activity).second!!["responseStatus"].asString)
        // What the payer typed went into the request.
        val sent = (activity.cardScreen().arguments!!.getParcelable<com.payment.paymentsdk.integrationmodels.PaymentSdkConfigurationDetails>("ptConfig"))
        // The picker stores the country code BH, not the displayed name Bahrain.
        assertEquals("BH", sent!!.billingDetails!!.countryCode)
        assertEquals("Giza", sent.shippingDetails!!.city)
    }

    @Test fun saveCard() {
        // USER_MANDATORY disables pay until the box is checked and shows the must-check notice.
        val activity = launch(config().copy(tokeniseType = PaymentSdkTokenise.USER_MANDATORY, tokenFormat = "2"))
        val box = activity.findViewById<CheckBox>(R.id.cb_save_card)
        val pay = activity.findViewById<Button>(R.id.pt2_pay_button_id)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_must_check_toggle).visibility)
        assertFalse(pay.isEnabled)
        // Checking the box in code fires the same listener as a tap, enabling pay and hiding the
        // notice.
        box.isChecked = true
        assertTrue(pay.isEnabled)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_must_check_toggle).visibility)
        typeCard(activity, "4111111111111111")
        pay(activity)
        // A checked box adds a token to the returned transaction.
        assertNotNull(result(activity).second!!["token"])

        val unchecked = launch(config().copy(tokeniseType = PaymentSdkTokenise.USER_OPTIONAL_DEFAULT_ON, tokenFormat = "2"))
        // USER_OPTIONAL_DEFAULT_ON starts checked. Unchecking it means no token comes back.
        unchecked.findViewById<CheckBox>(R.id.cb_save_card).isChecked = false
        typeCard(unchecked, "4111111111111111")
        pay(unchecked)
        assertNull(result(unchecked).second!!["token"])
    }

    @Test fun savedCardWith3ds() {
        // The first payment runs through CardRepository directly to get a real token from the
        // gateway. The cast fails the test if that payment is not a Success.
        val token = (runBlocking {
            CardRepository(SdkServiceUtils(SERVER_KEY)).submit(CardRequestBuilder(config().copy(tokenFormat = "2")).setCardNumber("4111111111111111")
                .setCvv("123").setExpiryMonth("12").setExpiryYear("39").setHolderName("Jane").setTokenFormatEnabled(true).build())
        } as TransactionResult.Success).value.token
        // With request3DS and a token, savedCardInfo is required, as the validator test shows for
        // SavedCardInfoMissing.
        val activity = launch(config().copy(request3DS = true, token = token, savedCardInfo = PaymentSDKSavedCardInfo("4111 11## #### 1111", "visa")))
        val form = activity.findViewById<CardForm>(R.id.card_form)
        // The saved card is shown by its masked number, with the brand icon as the start drawable.
        assertEquals("4111 11## #### 1111", form.cardEditText.text.toString())
        assertNotNull(form.cardEditText.compoundDrawablesRelative[0])
        // Expiry, holder name and the save-card option are hidden, since the token stands for
        // them.
        listOf(R.id.cardExpirationLayout, R.id.cardHolderLayout, R.id.showSaveCardNoLayout).forEach {
            assertEquals(View.GONE, activity.findViewById<View>(it).visibility)
        }
        // Only the CVV is typed. The payment must then open the 3-D Secure page, which awaitPage
        // waits for.
        form.cvvEditText.setText("123")
        pay(activity)
        awaitPage(activity)
    }

    @Test fun screenCustomisation() {
        // Meta-data written into the package info before launch is what the screen reads for
        // HidePTPoweredByLabel.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().packageName)
            .applicationInfo!!.metaData = Bundle().apply { putBoolean("HidePTPoweredByLabel", true) }
        val logo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        // The lowercase currency code still resolves to the US dollar name.
        val activity = launch(config().copy(screenTitle = "Taxi fare", logoBitmap = logo, currencyCode = "usd"))
        assertEquals("Taxi fare", activity.text(R.id.payment_sdk_tv_title))
        assertNotNull(activity.findViewById<ImageView>(R.id.pt_iv_logo).drawable)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pt_tv_powered_by).visibility)
        // The flag hides only the text label; the powered-by image stays visible.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.iv_powered_by).visibility)
        assertEquals("20.0 US Dollar", activity.text(R.id.pt_tv_amount))

        val plain = launch(config())
        // Without a title or a logo, both views are gone.
        assertEquals(View.GONE, plain.findViewById<View>(R.id.payment_sdk_tv_title).visibility)
        assertEquals(View.GONE, plain.findViewById<View>(R.id.pt_iv_logo).visibility)
    }

    @Test fun cardScanner() {
        val activity = launch(config())
        val form = activity.findViewById<CardForm>(R.id.card_form)
        fun tapScanIcon() {
            val now = SystemClock.uptimeMillis()
            // An ACTION_UP far to the right lands on the field's end drawable, the scan icon that
            // the last assertion checks is removed by hideCardScanner.
            form.cardEditText.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10_000f, 1f, 0))
        }
        f.nextCard = h.c("4111111111111111", "Jane Scan", "07", "2031")
        tapScanIcon()
        // The values set above fill the form after the first tap. Month 07 and year 2031 become
        // the expiry 0731.
        assertEquals(listOf("4111111111111111", "Jane Scan", "0731"),
            listOf(form.cardEditText, form.cardholderNameEditText, form.expirationDateEditText).map { it.text.toString() })
        tapScanIcon()
        // The second tap ends with the scanner-failed toast; idle lets the toast post.
        idle()
        assertEquals(activity.getString(R.string.payment_sdk_error_card_scanner_failed), ShadowToast.getTextOfLatestToast())
        // hideCardScanner leaves no end drawable on the number field.
        assertNull(launch(config().copy(hideCardScanner = true)).findViewById<CardForm>(R.id.card_form).cardEditText.compoundDrawablesRelative[2])
    }
}
