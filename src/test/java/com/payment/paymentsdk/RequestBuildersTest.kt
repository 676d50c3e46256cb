/*
 * Checks the request bodies that the card, alternative-method and recurring builders make from a
 * PaymentSdkConfigurationDetails, with no network or test runner. Each test builds from a copy of
 * config() with a few fields changed and compares the resulting fields. The expectations therefore
 * follow both the builder input and what config() already holds, such as the cart id and the
 * billing name.
 */
package com.payment.paymentsdk

import com.payment.paymentsdk.creditcard.model.CardRequestBuilder
import com.payment.paymentsdk.integrationmodels.PaymentSdkApms
import com.payment.paymentsdk.integrationmodels.PaymentSdkCardDiscount
import com.payment.paymentsdk.save_cards.entities.PaymentSDKSavedCardInfo
import com.payment.paymentsdk.sharedclasses.model.request.CardDetails
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import com.payment.paymentsdk.apms.model.TransactionRequestBuilder as ApmsRequestBuilder
import com.payment.paymentsdk.tokenizationpayment.model.TransactionRequestBuilder as RecurringRequestBuilder

class RequestBuildersTest {
    /**
     * Fixed card input with a padded holder name and two-digit month and year, so tests can check
     * trimming and date widening; tokenFormat drives setTokenFormatEnabled.
     */
    private fun card(config: com.payment.paymentsdk.integrationmodels.PaymentSdkConfigurationDetails, tokenFormat: Boolean = false) =
        CardRequestBuilder(config).setCardNumber("4111111111111111").setCvv("123").setExpiryMonth("07")
            .setExpiryYear("29").setHolderName("  Jane Card  ").setTokenFormatEnabled(tokenFormat).build()

    @Test fun cardRequest() {
        val body = card(config().copy(tokenFormat = "2", transactionClass = "moto"), tokenFormat = true)
        // Expiry strings become numbers, "07" giving 7 and "29" giving 2029; the last field, the
        // masked card, stays null for a typed card.
        assertEquals(CardDetails("123", 7, 2029, "4111111111111111", null), body.card)
        // The holder name loses its surrounding spaces.
        assertEquals("Jane Card", body.customer?.name)
        assertEquals("10.0.0.1", body.customer?.ip)
        // Without a saved card, the configured transaction class goes through unchanged.
        assertEquals("moto", body.tranClass)
        assertEquals("2", body.tokenFormat)
        assertEquals(20.0, body.tranTotal)
        // The same config with tokenFormat "2" sends no tokenFormat unless
        // setTokenFormatEnabled(true) was called.
        assertNull(card(config().copy(tokenFormat = "2")).tokenFormat)
    }

    @Test fun savedCardWith3dsSendsTheMaskedCardAndForcesTheClass() {
        val body = card(config().copy(
            request3DS = true, transactionClass = "moto", token = "tok-1",
            savedCardInfo = PaymentSDKSavedCardInfo("4111 11## #### 1111", "visa")
        ))
        // With a saved card and 3-D Secure, the number is dropped and only the masked card goes
        // out, and the class becomes ecom even though moto was configured.
        assertNull(body.card?.number)
        assertEquals("4111 11## #### 1111", body.card?.maskedCard)
        assertEquals("ecom", body.tranClass)
        assertEquals("tok-1", body.token)
    }

    @Test fun anUnlinkedBillingNameReplacesTheHolder() {
        // With the link turned off, the typed holder "Jane Card" gives way to the billing name
        // from config().
        assertEquals("Jane Payer", card(config().copy(linkBillingNameWithCardHolderName = false)).customer?.name)
    }

    @Test fun alternativeMethodsRequest() {
        val body = ApmsRequestBuilder(config().copy(cardDiscount = listOf(PaymentSdkCardDiscount(listOf("4111", "5200"), 5.0, "Five", false))))
            .setApmNames(listOf(PaymentSdkApms.STC_PAY, PaymentSdkApms.KNET_CREDIT)).build()
        // Each method goes out under its lowercase gateway name, in the order given.
        assertEquals(listOf("stcpay", "knetcredit"), body.paymentMethods)
        assertNull(body.card)
        assertEquals("cart-1", body.cartId)
        assertEquals("Taxi ride", body.tranDesc)
        assertEquals("Jane Payer", body.customer?.name)
        assertEquals("en", body.tranLanguage)
        assertEquals(PROFILE_ID, body.profileId)
        assertEquals("EG", body.shipping?.country)
        // A discount's card prefixes are joined into one comma-separated string with no spaces.
        assertEquals("4111,5200", body.cardDiscount?.single()?.cardTypes)
        assertEquals(5.0, body.cardDiscount?.single()?.discountFixValue)
    }

    @Test fun recurringRequestCarriesItsReferences() {
        val config = config().copy(token = "tok-1", tokenFormat = "2", transactionReference = "TST-1")
        // Reference one carries the token, two the token format and three the transaction
        // reference, as this test wires them.
        val body = RecurringRequestBuilder(config).withReferenceOne(config.token).withReferenceTwo(config.tokenFormat)
            .withReferenceThree(config.transactionReference).build()
        assertEquals(listOf("tok-1", "2", "TST-1"), listOf(body.referenceOne, body.referenceTwo, body.referenceThree))
        // The class is fixed to upper-case RECURRING; the gateway compares it ignoring case.
        assertEquals("RECURRING", body.tranClass)
        assertNull(body.card)
    }
}
