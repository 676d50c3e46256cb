/*
 * Tests DetailsValidator on billing and shipping details: which field fails first, the per-country
 * zip rules, and how the global test and logging modes change the outcome. Each check pairs the
 * ValidationState the validator records with the last MissingInfoEvent it posts for the section to
 * show.
 */
package com.payment.paymentsdk

import androidx.lifecycle.MutableLiveData
import com.payment.paymentsdk.helper.AppConfig
import com.payment.paymentsdk.sharedclasses.base.BaseBillingShippingDetails
import com.payment.paymentsdk.sharedclasses.sealed.MissingInfoEvent
import com.payment.paymentsdk.sharedclasses.sealed.ValidationState
import com.payment.paymentsdk.sharedclasses.validator.DetailsValidator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DetailsValidatorTest {
    /**
     * The modes are global AppConfig flags, so they are reset after each test to keep other tests
     * in normal mode.
     */
    @After fun resetModes() {
        AppConfig.testMode = false
        AppConfig.loggingEnabled = false
    }

    /**
     * Returns the recorded state and the last event; both are null when the details are valid.
     */
    private fun check(details: BaseBillingShippingDetails?, shipping: Boolean = false): Pair<ValidationState?, MissingInfoEvent?> {
        val events = MutableLiveData<MissingInfoEvent>()
        val validator = DetailsValidator(details, shipping)
        val valid = validator.validate(events)
        // validate's boolean must agree with getState: true exactly when no state is recorded.
        assertEquals(valid, validator.getState() == null)
        return validator.getState() to events.value
    }

    @Test fun eachFieldAndTheEmailLast() {
        assertEquals(null to null, check(billing()))
        // Null details give the details-missing state and event for the whole section.
        assertEquals(ValidationState.BillingDetailsMissing to MissingInfoEvent.DetailsMissing, check(null))
        assertEquals(ValidationState.InvalidShippingState(true) to MissingInfoEvent.StateMissing(true), check(shipping().copy(state = ""), true))
        assertEquals(ValidationState.InvalidShippingName(true), check(shipping().copy(name = null), true).first)
        // The billing name is optional unless asked for.
        assertEquals(null, check(billing().copy(name = null)).first)
        // The email is checked last, so its error wins over the address line's.
        assertEquals(
            ValidationState.InvalidBillingEmail(false) to MissingInfoEvent.EmailMissing(false),
            check(billing().copy(addressLine = "", email = "not-an-email"))
        )
    }

    @Test fun zipByCountry() {
        // AE needs no zip and SA treats it as optional, so null and empty both pass.
        assertNull(check(billing().copy(countryCode = "AE", zip = null)).first)  // exempt
        assertNull(check(billing().copy(countryCode = "SA", zip = "")).first)  // optional
        // GI accepts only its fixed code, so any other value fails as invalid rather than missing.
        assertEquals(ValidationState.InvalidBillingZip(false), check(billing().copy(countryCode = "GI", zip = "12345")).first)
        assertNull(check(billing().copy(countryCode = "GI", zip = "GX11 1AA")).first)  // fixed
        // US requires a zip, so an empty one is reported as missing.
        assertEquals(ValidationState.InvalidShippingZip(true), check(shipping().copy(countryCode = "US", zip = ""), true).first)
    }

    @Test fun testAndLoggingModes() {
        AppConfig.testMode = true
        // Test mode lets empty shipping email and city pass, and lets the billing city and an
        // unknown billing country pass.
        assertNull(check(shipping().copy(email = "", city = ""), true).first)
        assertNull(check(billing().copy(city = "", countryCode = "XX")).first)
        // An empty billing email still fails in test mode.
        assertEquals(ValidationState.InvalidBillingEmail(true), check(billing().copy(email = "")).first)
        AppConfig.testMode = false
        AppConfig.loggingEnabled = true
        // With logging on, null details validate as true; with it off, they fail.
        assertTrue(DetailsValidator(null, false).validate())
        AppConfig.loggingEnabled = false
        assertFalse(DetailsValidator(null, false).validate())
    }
}
