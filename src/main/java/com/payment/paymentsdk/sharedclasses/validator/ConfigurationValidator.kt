/*
 * Checks a payment configuration in a fixed order and stores the first failure as a
 * ValidationState, or Valid when every check passes. validate walks one if/else chain from the
 * required identifiers through currency, amount, IP and country to billing, shipping, alternative
 * methods, saved card, token and card discounts. Billing and shipping fields are checked by two
 * DetailsValidator instances built once from the configuration. getState returns the stored
 * result, and if validate has not run yet it runs it first with both flags false.
 */
package com.payment.paymentsdk.sharedclasses.validator

import com.payment.paymentsdk.helper.utilities.CountryUtils
import com.payment.paymentsdk.integrationmodels.PaymentSdkCardDiscount
import com.payment.paymentsdk.integrationmodels.PaymentSdkConfigurationDetails
import com.payment.paymentsdk.save_cards.entities.PaymentSDKSavedCardInfo
import com.payment.paymentsdk.sharedclasses.sealed.ValidationState

class ConfigurationValidator(private val configuration: PaymentSdkConfigurationDetails?) {
    private var validationState: ValidationState? = null
    private val billingValidator = DetailsValidator(configuration?.billingDetails, false)
    private val shippingValidator = DetailsValidator(configuration?.shippingDetails, true)

    /**
     * Shipping counts as invalid only when its fields fail and the payment is not a token payment
     * without 3DS. The shipping validator runs with its default arguments, so the name is always
     * required because isShipping is true.
     */
    private fun isShippingInvalid(): Boolean =
        !shippingValidator.validate() && isRequest3dsCompatible()

    // True when no token is set, or when a token is set together with 3DS
    private fun isRequest3dsCompatible() = configuration?.token.isNullOrEmpty() ||
            configuration?.request3DS == true


    private fun isEmptyString(value: String?) = value.isNullOrEmpty()

    private fun isInvalidIp(value: String?): Boolean {
        val ipv4Pattern = "^(?:[0-9]{1,3}\\.){3}[0-9]{1,3}$"
        return value?.matches(ipv4Pattern.toRegex()) == false
    }

    private fun isBlankString(value: String) = value.isBlank()

    private fun isInvalidCountry(value: String?) = !CountryUtils.isValidCountry(value)

    private fun isProfileIdMissing(value: String?) = value.isNullOrEmpty()

    private fun isServerKeyMissing(value: String?) = value.isNullOrEmpty()

    private fun isEmptyCartDescription(value: String?) = value.isNullOrEmpty()

    private fun isEmptyCartId(value: String?) = value.isNullOrEmpty()

    fun validate(
        isShippingValidationRequired: Boolean = false,
        checkAlternativePaymentMethods: Boolean = false
    ) {
        // Checks run from top to bottom and only the first match sets the state, so a missing
        // profile ID hides every later problem.
        var methodValidationState: ValidationState? = null
        if (configuration == null) {
            methodValidationState = ValidationState.ConfigurationMissing
        } else if (isProfileIdMissing(configuration.profileId)) {
            methodValidationState = ValidationState.ProfileIdMissing
        } else if (isServerKeyMissing(configuration.serverKey)) {
            methodValidationState = ValidationState.ServerKeyMissing
        } else if (isEmptyString(configuration.clientKey)) {
            methodValidationState = ValidationState.ClientKeyMissing
        } else if (isEmptyCartId(configuration.cartId)) {
            methodValidationState = ValidationState.CartIdMissing
        } else if (isEmptyCartDescription(configuration.cartDescription)) {
            methodValidationState = ValidationState.CartDescriptionMissing
        } else if (isCurrencyInvalid(configuration.currencyCode)) {
            // The flag separates a missing code from a malformed one: null or empty gives true,
            // while "US" (two letters) gives false.
            methodValidationState = ValidationState.InvalidCurrencyCode(configuration.currencyCode.isNullOrEmpty())
        } else if (isZeroAmount(configuration.amount)) {
            methodValidationState = ValidationState.ZeroAmount
        } else if (isInvalidIp(configuration.customerIp)) {
            methodValidationState = ValidationState.InvalidCustomerIp
        } else if (isInvalidCountry(configuration.merchantCountry)) {
            methodValidationState = ValidationState.InvalidMerchantCountry(configuration.merchantCountry.isNullOrEmpty())
        } else if (isBillingInvalid(isShippingValidationRequired) && configuration.showBillingInfo == false) {
            methodValidationState = billingValidator.getState()
        } else if (isShippingInvalid() && configuration.showShippingInfo == false && configuration.forceShippingInfoValidation == true) {
            methodValidationState = shippingValidator.getState()
        } else if (checkAlternativePaymentMethods && configuration.alternativePaymentMethods.isNullOrEmpty()) {
            methodValidationState = ValidationState.AlternativePaymentMethodsMissing
        } else if (isSavedCardMissing(configuration.savedCardInfo, configuration.request3DS)) {
            methodValidationState = ValidationState.SavedCardInfoMissing
        } else if (isTokenMissing(configuration.token, configuration.request3DS)) {
            methodValidationState = ValidationState.TokenMissing
        } else if (hasInvalidDiscount(
                configuration.cardDiscount,
                configuration.amount ?: 0.0
            )
        ) {
            // The check above treats a null amount as 0.0. getDiscountState repeats the same
            // per-discount checks in the same order to name which kind of check failed.
            methodValidationState = getDiscountState(configuration.cardDiscount, configuration.amount)
        } else {
            methodValidationState = ValidationState.Valid
        }
        validationState = methodValidationState
    }

    /**
     * On the first call this runs validate with both flags false. After that it returns the stored
     * result until validate is called again.
     */
    fun getState(): ValidationState? {
        if (validationState == null) {
            validate()
        }
        return validationState
    }

    /**
     * isShippingValidationRequired is passed as optionalName, which makes the billing name
     * required when it is true.
     */
    private fun isBillingInvalid(isShippingValidationRequired: Boolean): Boolean =
        !billingValidator.validate(optionalName = isShippingValidationRequired) && isRequest3dsCompatible()

    private fun hasInvalidDiscount(discounts: List<PaymentSdkCardDiscount>?, amount: Double): Boolean {
        discounts?.forEach { discount: PaymentSdkCardDiscount ->
            if (hasInvalidCardNumbers(discount.discountCards)) return true
            if (isBlankString(discount.discountTitle)) return true
            if (isInvalidPercentage(
                    discount.isPercentage,
                    discount.discountValue
                )
            ) return true
            if (isInvalidDiscountValue(discount, amount)) return true
        }
        return false
    }

    private fun isInvalidDiscountValue(discount: PaymentSdkCardDiscount, amount: Double): Boolean {
        // Percentage discounts are left to isInvalidPercentage. A flat value must lie strictly
        // between 0 and the amount: with amount 100.0, 99.5 passes, while 100.0 and 0.0 fail.
        return if (discount.isPercentage) false else discount.discountValue >= amount || discount.discountValue <= 0.0
    }

    private fun hasInvalidCardNumbers(cardNumbers: List<String>): Boolean {
        // An empty card list is invalid. Otherwise each entry must be non-blank with a length of 4
        // to 10, so "4111" passes and "411" fails.
        if (cardNumbers.isEmpty()) return true
        return cardNumbers.any { it.isBlank() || it.length < 4 || it.length > 10 }
    }

    /**
     * Only exactly 0.0 is rejected; a null or negative amount passes this check.
     */
    private fun isZeroAmount(amount: Double?) = amount == 0.0

    private fun isCurrencyInvalid(currencyCode: String?) =
        currencyCode.isNullOrEmpty() || currencyCode.length != 3

    private fun getDiscountState(discounts: List<PaymentSdkCardDiscount>?, amount: Double?): ValidationState {
        if (discounts == null || amount == null) return ValidationState.CardDiscountValid
        for (discount in discounts) {
            when {
                hasInvalidCardNumbers(discount.discountCards) ->
                    return ValidationState.InvalidDiscountCards(true)
                isBlankString(discount.discountTitle) ->
                    return ValidationState.InvalidDiscountTitle(true)
                isInvalidPercentage(discount.isPercentage, discount.discountValue) ->
                    return ValidationState.InvalidDiscountValue
                isInvalidDiscountValue(discount, amount) ->
                    return ValidationState.InvalidDiscountValue
            }
        }
        return ValidationState.CardDiscountValid
    }

    private fun isSavedCardMissing(info: PaymentSDKSavedCardInfo?, request3DS: Boolean) =
        request3DS && info == null

    private fun isTokenMissing(token: String?, request3DS: Boolean) =
        request3DS && token == null

    /**
     * A percentage must be strictly between 0 and 100, so 99.9 passes and 100.0 fails.
     */
    private fun isInvalidPercentage(isPercentage: Boolean, value: Double) =
        isPercentage && (value <= 0.0 || value >= 100.0)

}
