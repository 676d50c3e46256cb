/*
 * Builds a TransactionRequestBody for a RECURRING transaction from the SDK configuration, plus
 * three optional references and device info. Each with method stores its argument and returns the
 * same builder through apply, so the calls can be chained before build. The build method reads the
 * configuration and these fields only when it is called, and can be called again to get a new
 * body.
 */
package com.payment.paymentsdk.tokenizationpayment.model

import com.payment.paymentsdk.integrationmodels.PaymentSdkConfigurationDetails
import com.payment.paymentsdk.integrationmodels.toCardApproval
import com.payment.paymentsdk.integrationmodels.toCardDiscounts
import com.payment.paymentsdk.sharedclasses.model.request.PtDeviceInfo
import com.payment.paymentsdk.sharedclasses.model.request.TransactionRequestBody

internal class TransactionRequestBuilder(
    private val ptConfigData: PaymentSdkConfigurationDetails
) {

    /**
     * Each of these fields stays null unless its setter is called, and build passes it on
     * unchanged.
     */
    private var referenceOne: String? = null
    private var referenceTwo: String? = null
    private var referenceThree: String? = null
    private var deviceInfo: PtDeviceInfo? = null

    fun withReferenceOne(referenceOne: String?) = apply { this.referenceOne = referenceOne }

    fun withReferenceTwo(referenceTwo: String?) = apply { this.referenceTwo = referenceTwo }

    fun withReferenceThree(referenceThree: String?) = apply { this.referenceThree = referenceThree }

    fun withDeviceInfo(deviceInfo: PtDeviceInfo?) = apply { this.deviceInfo = deviceInfo }

    /**
     * The payment token, tokenized card id, security code, expiry date, transaction reference,
     * hsToken and timeout are always null here. Only the configuration values and this builder's
     * four fields vary between requests.
     */
    fun build(): TransactionRequestBody {
        // A null discount list or approval stays null rather than becoming empty.
        return TransactionRequestBody(
            paymentToken = null,
            tokenizedCardId = null,
            cardSecurityCode = null,
            tranTotal = ptConfigData.amount,
            authCurrency = ptConfigData.currencyCode,
            tranDesc = ptConfigData.cartDescription,
            cartId = ptConfigData.cartId,
            expiryDate = null,
            tranLanguage = ptConfigData.locale.toString(),
            profileId = ptConfigData.profileId,
            callBack = ptConfigData.callback,
            transReference = null,
            tranClass = "RECURRING",
            tranType = ptConfigData.transactionType,
            hsToken = null,
            referenceThree = referenceThree,
            referenceTwo = referenceTwo,
            referenceOne = referenceOne,
            deviceInfo = deviceInfo,
            timeout = null,
            cardDiscount = ptConfigData.cardDiscount?.map { it.toCardDiscounts() },
            cardApproval = ptConfigData.cardApproval?.toCardApproval()
        )
    }
}
