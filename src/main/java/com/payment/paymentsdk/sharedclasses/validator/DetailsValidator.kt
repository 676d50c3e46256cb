/*
 * Validates one set of billing or shipping details, returns whether they pass, and records both a
 * ValidationState and a MissingInfoEvent for a failing field. AppConfig flags decide which fields
 * are checked. Logging mode skips everything, test mode checks only name and email for billing and
 * skips shipping, and otherwise country, city, state, address line, zip, name, phone and email are
 * all checked. isShipping picks the shipping or billing state variants and makes the name
 * required. getState exposes the state left by the latest validate call.
 */
package com.payment.paymentsdk.sharedclasses.validator

import android.util.Patterns
import androidx.lifecycle.MutableLiveData
import com.payment.paymentsdk.helper.AppConfig
import com.payment.paymentsdk.helper.utilities.CountryUtils
import com.payment.paymentsdk.sharedclasses.base.BaseBillingShippingDetails
import com.payment.paymentsdk.sharedclasses.sealed.MissingInfoEvent
import com.payment.paymentsdk.sharedclasses.sealed.ValidationState

open class DetailsValidator(private val details: BaseBillingShippingDetails?, private val isShipping: Boolean) {
    private var validationState: ValidationState? = null

    private fun isInvalidCountryCode(value: String?) = !CountryUtils.isValidCountry(value)

    /**
     * Null or empty fails; otherwise the whole string must match Android's Patterns.EMAIL_ADDRESS.
     */
    private fun isInvalidEmail(value: String?) = value.isNullOrEmpty() || !Patterns.EMAIL_ADDRESS.matcher(value).matches()

    private fun isEmptyPhone(value: String?) = value.isNullOrEmpty()

    private fun isEmptyState(value: String?) = value.isNullOrEmpty()

    private fun isEmptyAddressLine(value: String?) = value.isNullOrEmpty()

    /**
     * The default LiveData is a fresh instance that nothing observes, so callers that need only
     * the Boolean can leave it out. Setting value on a LiveData must happen on the main thread.
     */
    fun validate(
        missingInfoSealedLD: MutableLiveData<MissingInfoEvent> = MutableLiveData(),
        optionalName: Boolean = false
    ): Boolean {
        // The state is cleared on each call, so a passing run or an early return leaves getState
        // at null rather than showing an older failure.
        validationState = null
        var isValid = true

        // In logging mode every details check is skipped and the details count as valid, even when
        // they are null.
        if (AppConfig.loggingEnabled) return isValid
        // In test mode shipping details always pass, even when null. Billing still goes on to the
        // checks below.
        if (AppConfig.testMode && isShipping) return isValid

        when {
            details == null -> {
                validationState = if (isShipping) ValidationState.ShippingDetailsMissing else ValidationState.BillingDetailsMissing
                missingInfoSealedLD.value = MissingInfoEvent.DetailsMissing
                return false
            }

            // Only billing reaches this branch, because test-mode shipping has already returned
            // above, so the billing state variants are used directly. Here only name and email are
            // checked.
            AppConfig.testMode -> {
                if (isNameMissing(details.name, optionalName)) {
                    validationState = ValidationState.InvalidBillingName(details.name.isNullOrEmpty())
                    missingInfoSealedLD.value = MissingInfoEvent.NameMissing(details.name.isNullOrEmpty())
                    isValid = false
                }
                if (isInvalidEmail(details.email)) {
                    validationState = ValidationState.InvalidBillingEmail(details.email.isNullOrEmpty())
                    missingInfoSealedLD.value = MissingInfoEvent.EmailMissing(details.email.isNullOrEmpty())
                    return false
                }

                return isValid
            }

            else -> {
                // Each check below runs even after an earlier failure, and each failure overwrites
                // validationState and the LiveData event. The last failing field therefore wins: a
                // missing city and a missing phone leave the phone state.
                if (isInvalidCountryCode(details.countryCode)) {
                    validationState = if (isShipping) ValidationState.InvalidShippingCountry(details.countryCode.isNullOrEmpty())
                    else ValidationState.InvalidBillingCountry(details.countryCode.isNullOrEmpty())
                    missingInfoSealedLD.value = MissingInfoEvent.CountryMissing(details.countryCode.isNullOrEmpty())
                    isValid = false
                }
                if (isEmptyString(details.city)) {
                    validationState = if (isShipping) ValidationState.InvalidShippingCity(details.city.isNullOrEmpty())
                    else ValidationState.InvalidBillingCity(details.city.isNullOrEmpty())
                    missingInfoSealedLD.value = MissingInfoEvent.CityMissing(details.city.isNullOrEmpty())
                    isValid = false
                }
                if (isEmptyState(details.state)) {
                    validationState = if (isShipping) ValidationState.InvalidShippingState(details.state.isNullOrEmpty())
                    else ValidationState.InvalidBillingState(details.state.isNullOrEmpty())
                    missingInfoSealedLD.value = MissingInfoEvent.StateMissing(details.state.isNullOrEmpty())
                    isValid = false
                }
                if (isEmptyAddressLine(details.addressLine)) {
                    validationState = if (isShipping) ValidationState.InvalidShippingAddressLine(details.addressLine.isNullOrEmpty())
                    else ValidationState.InvalidBillingAddressLine(details.addressLine.isNullOrEmpty())
                    missingInfoSealedLD.value = MissingInfoEvent.AddressLineMissing(details.addressLine.isNullOrEmpty())
                    isValid = false
                }
                if (isInvalidField(details.zip, details.countryCode)) {
                    validationState = if (isShipping) ValidationState.InvalidShippingZip(details.zip.isNullOrEmpty())
                    else ValidationState.InvalidBillingZip(details.zip.isNullOrEmpty())
                    missingInfoSealedLD.value = MissingInfoEvent.ZipMissing(details.zip.isNullOrEmpty())
                    isValid = false
                }
                // For billing, the name is required only when optionalName is true; for shipping,
                // it is always required.
                if (isNameMissing(details.name, optionalName)) {
                    validationState = if (isShipping) ValidationState.InvalidShippingName(details.name.isNullOrEmpty())
                    else ValidationState.InvalidBillingName(details.name.isNullOrEmpty())
                    missingInfoSealedLD.value = MissingInfoEvent.NameMissing(details.name.isNullOrEmpty())
                    isValid = false
                }
                if (isEmptyPhone(details.phone)) {
                    validationState = if (isShipping) ValidationState.InvalidShippingPhone(details.phone.isNullOrEmpty())
                    else ValidationState.InvalidBillingPhone(details.phone.isNullOrEmpty())
                    missingInfoSealedLD.value = MissingInfoEvent.PhoneMissing(details.phone.isNullOrEmpty())
                    isValid = false
                }
                // Email is checked last and returns at once, so an invalid email is the state
                // getState reports even when earlier fields also failed.
                if (isInvalidEmail(details.email)) {
                    validationState = if (isShipping) ValidationState.InvalidShippingEmail(details.email.isNullOrEmpty())
                    else ValidationState.InvalidBillingEmail(details.email.isNullOrEmpty())
                    missingInfoSealedLD.value = MissingInfoEvent.EmailMissing(details.email.isNullOrEmpty())
                    return false
                }

                return isValid
            }
        }
    }

    /**
     * This is null before any validate call, after a passing call, or after a call skipped by the
     * AppConfig flags.
     */
    fun getState(): ValidationState? = validationState

    // Zip is skipped for exempt countries, must match a fixed value where one is defined, else must be non-empty
    private fun isInvalidField(value: String?, isoCode: String?): Boolean {
        return when {
            isoCode in CountryUtils.getZipExemptCountries() || isoCode in CountryUtils.getZipOptionalCountries() -> false
            // The zip is compared by exact string equality, so a null zip, or one with extra
            // spaces, fails for a country in the fixed-zip list.
            isoCode in CountryUtils.getFixedZipCodes() -> value != CountryUtils.getFixedZipCodes()[isoCode]
            else -> value.isNullOrEmpty()
        }
    }

    private fun isNameMissing(name: String?, optional: Boolean): Boolean {
        val isRequired = isShipping || optional
        return isRequired && name.isNullOrEmpty()
    }

    private fun isEmptyString(value: String?) = value.isNullOrEmpty()
}
