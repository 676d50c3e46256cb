/*
 * Checks ConfigurationValidator's order of checks and its rules. Each case breaks the field under
 * test and, often, a field checked after it, so the expected state shows which check runs first.
 * Billing and shipping checks depend on their display flags. Token and saved-card rules are
 * covered, along with discount prefixes, titles and values against the fixture amount of 20.0.
 */
package com.payment.paymentsdk

import com.payment.paymentsdk.integrationmodels.PaymentSdkCardDiscount
import com.payment.paymentsdk.integrationmodels.PaymentSdkConfigurationDetails
import com.payment.paymentsdk.sharedclasses.sealed.ValidationState
import com.payment.paymentsdk.sharedclasses.validator.ConfigurationValidator
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigurationValidatorTest {
    /**
     * Runs one validation on a fresh validator and returns the state it records.
     */
    private fun state(config: PaymentSdkConfigurationDetails?, apms: Boolean = false) =
        ConfigurationValidator(config).apply { validate(checkAlternativePaymentMethods = apms) }.getState()

    @Test fun theFirstFailingCheckWins() {
        assertEquals(ValidationState.Valid, state(config()))
        assertEquals(ValidationState.ConfigurationMissing, state(null))
        // With both a blank profile ID and a missing server key, the profile ID is reported, so it
        // is checked first.
        assertEquals(ValidationState.ProfileIdMissing, state(config().copy(profileId = "", serverKey = null)))
        assertEquals(ValidationState.ServerKeyMissing, state(config().copy(serverKey = null, cartId = null)))
        assertEquals(ValidationState.CartIdMissing, state(config().copy(cartId = null, amount = 0.0)))
        // A zero amount wins over the malformed IP, so the amount is checked before the customer
        // IP.
        assertEquals(ValidationState.ZeroAmount, state(config().copy(amount = 0.0, customerIp = "1.2.3")))
        // An IP with only three octets is rejected.
        assertEquals(ValidationState.InvalidCustomerIp, state(config().copy(customerIp = "1.2.3")))
        // isMissing is false because a country is given but not recognised.
        assertEquals(ValidationState.InvalidMerchantCountry(false), state(config().copy(merchantCountry = "XX")))
    }

    @Test fun anEmptyOrMalformedCurrencyFails() {
        // An empty code counts as missing (true); a present but malformed code gives false.
        assertEquals(ValidationState.InvalidCurrencyCode(true), state(config().copy(currencyCode = "")))
        assertEquals(ValidationState.InvalidCurrencyCode(false), state(config().copy(currencyCode = "DIRHAM")))
    }

    @Test fun billingAndShippingAreCheckedOnlyUnderTheirFlags() {
        val noCity = config().copy(billingDetails = billing().copy(city = ""))
        assertEquals(ValidationState.InvalidBillingCity(true), state(noCity))
        // With showBillingInfo the payer completes billing on screen, so an empty city no longer
        // fails the configuration.
        assertEquals(ValidationState.Valid, state(noCity.copy(showBillingInfo = true)))

        val noShippingPhone = config().copy(shippingDetails = shipping().copy(phone = null))
        assertEquals(ValidationState.Valid, state(noShippingPhone))
        // Shipping is checked only under forceShippingInfoValidation, and again skipped when
        // showShippingInfo lets the payer fill it in.
        assertEquals(ValidationState.InvalidShippingPhone(true), state(noShippingPhone.copy(forceShippingInfoValidation = true)))
        assertEquals(ValidationState.Valid, state(noShippingPhone.copy(forceShippingInfoValidation = true, showShippingInfo = true)))
    }

    @Test fun tokensSavedCardsAndMethods() {
        // Requiring alternative methods fails when the fixture configures none.
        assertEquals(ValidationState.AlternativePaymentMethodsMissing, state(config(), apms = true))
        // A token with 3-D Secure needs savedCardInfo to show the card.
        assertEquals(ValidationState.SavedCardInfoMissing, state(config().copy(request3DS = true, token = "t")))
        // A token without 3-D Secure skips the billing check.
        assertEquals(ValidationState.Valid, state(config().copy(token = "t", billingDetails = null)))
    }

    @Test fun discountRules() {
        fun discounted(vararg discounts: PaymentSdkCardDiscount) = state(config().copy(cardDiscount = discounts.toList()))
        assertEquals(ValidationState.Valid, discounted(PaymentSdkCardDiscount(listOf("4111"), 10.0, "Ten", true)))
        // A prefix must be at least four digits long; 411 is too short.
        assertEquals(ValidationState.InvalidDiscountCards(true), discounted(PaymentSdkCardDiscount(listOf("411"), 10.0, "Ten", true)))
        assertEquals(ValidationState.InvalidDiscountTitle(true), discounted(PaymentSdkCardDiscount(listOf("4111"), 10.0, " ", true)))
        // A 100 percent discount is rejected.
        assertEquals(ValidationState.InvalidDiscountValue, discounted(PaymentSdkCardDiscount(listOf("4111"), 100.0, "All", true)))
        // Fixed values are checked per discount: 5.0 passes, but 20.0 equals the whole 20.0 amount
        // and is rejected.
        assertEquals(ValidationState.InvalidDiscountValue, discounted(
            PaymentSdkCardDiscount(listOf("4111"), 5.0, "Five", false),
            PaymentSdkCardDiscount(listOf("5200"), 20.0, "Whole amount", false)
        ))
    }
}
