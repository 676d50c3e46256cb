/*
 * Collects card fields from the card form through chained setters, and in build merges them with
 * PaymentSdkConfigurationDetails into a TransactionRequestBody. The setters only store values, so
 * they can be called in any order before build, and any text field left unset stays an empty
 * string. build reads the saved card, the billing-name rule, the token and the 3DS flag from the
 * configuration at the moment it is called.
 */
package com.payment.paymentsdk.creditcard.model

import com.payment.paymentsdk.integrationmodels.PaymentSdkConfigurationDetails
import com.payment.paymentsdk.integrationmodels.customerDetails
import com.payment.paymentsdk.integrationmodels.toCardApproval
import com.payment.paymentsdk.integrationmodels.toCardDiscounts
import com.payment.paymentsdk.integrationmodels.toShippingDetails
import com.payment.paymentsdk.sharedclasses.model.request.CardDetails
import com.payment.paymentsdk.sharedclasses.model.request.PtDeviceInfo
import com.payment.paymentsdk.sharedclasses.model.request.TransactionRequestBody

internal class CardRequestBuilder(private val configData: PaymentSdkConfigurationDetails) {
    private var tokenFormat: String? = null
    private var cardNumber = ""
    private var cvv = ""
    private var holderName = ""
    private var expiryYear = ""
    private var expiryMonth = ""
    private var deviceInfo: PtDeviceInfo? = null

    fun setCardNumber(cardNumber: String): CardRequestBuilder {
        this.cardNumber = cardNumber
        return this
    }

    fun setCvv(cvv: String): CardRequestBuilder {
        this.cvv = cvv
        return this
    }

    fun setExpiryMonth(expMonth: String): CardRequestBuilder {
        this.expiryMonth = expMonth
        return this
    }

    fun setExpiryYear(expYear: String): CardRequestBuilder {
        this.expiryYear = expYear
        return this
    }

    fun setHolderName(holderName: String): CardRequestBuilder {
        this.holderName = holderName
        return this
    }

    fun setDeviceInfo(deviceInfo: PtDeviceInfo?): CardRequestBuilder {
        this.deviceInfo = deviceInfo
        return this
    }

    fun setTokenFormatEnabled(enableTokenFormat: Boolean): CardRequestBuilder {
        // tokenFormat is copied from the configuration only when enabled, at the time of this
        // call, and passing false clears it back to null.
        tokenFormat = if (enableTokenFormat) configData.tokenFormat else null
        return this
    }

    fun build(): TransactionRequestBody {
        // Example: expiryMonth "07" becomes 7 and expiryYear "26" becomes 2026. A non-numeric
        // month or year becomes null instead of throwing.
        val savedCardInfo = configData.savedCardInfo
        // The two-digit expiry year is expanded to 20YY; a saved card sends its masked number instead of the PAN
        val card = CardDetails(cvv, expiryMonth.toIntOrNull(), if (expiryYear.isBlank()) null else "20$expiryYear".toIntOrNull(),
            if (savedCardInfo?.maskedCard != null) null else cardNumber, savedCardInfo?.maskedCard)
        // Only the typed holder name is trimmed; a billing name that replaces it below is used as
        // is.
        var cardHolderName = holderName.trim()
        // When the billing name is not linked to the card holder, a non-empty billing name wins
        if (configData.linkBillingNameWithCardHolderName == false) {
            val billingName = configData.billingDetails?.name
            if (!billingName.isNullOrEmpty()) cardHolderName = billingName
        }
        val token = configData.token
        // tranClass becomes "ecom" whenever request3DS is set, overriding transactionClass.
        // paymentMethods is always null for requests built here, and tranLanguage is the locale's
        // toString.
        return TransactionRequestBody(
            configData.callback,
            card,
            tranTotal = configData.amount,
            authCurrency = configData.currencyCode,
            tranDesc = configData.cartDescription,
            cartId = configData.cartId,
            customer = configData.billingDetails?.customerDetails(configData.customerIp, cardHolderName),
            tranLanguage = configData.locale.toString(),
            profileId = configData.profileId,
            shipping = configData.shippingDetails?.toShippingDetails(),
            tranClass = if (configData.request3DS) "ecom" else configData.transactionClass,
            tranType = configData.transactionType,
            paymentMethods = null,
            tokenFormat = tokenFormat,
            token = token,
            deviceInfo = deviceInfo,
            digitalProduct = configData.digitalProduct,
            cardDiscount = configData.cardDiscount?.map { it.toCardDiscounts() },
            cardApproval = configData.cardApproval?.toCardApproval(),
        )
    }
}
