/*
 * Holds the JSON request shapes for gateway calls. TransactionRequestBody is one flat record in
 * which every field is nullable and defaults to null, so each payment kind fills only the fields
 * it needs. The card, customer, shipping, discount and approval records nest inside it. Callers
 * serialise the finished object, either as plain JSON or, in TokenizationRepository, encrypted
 * before it is sent.
 */
package com.payment.paymentsdk.sharedclasses.model.request

/**
 * One request to the gateway, as every payment builds it. The first ten parameters keep their
 * order, since the alternative-method builder passes them by position.
 */
data class TransactionRequestBody(
    val callBack: String? = null,
    val card: CardDetails? = null,
    val paymentMethods: List<String?>? = null,
    val tranTotal: Double? = null,
    val authCurrency: String? = null,
    val tranDesc: String? = null,
    val cartId: String? = null,
    val customer: CustomerDetails? = null,
    val tranLanguage: String? = null,
    val profileId: String? = null,
    val shipping: ShippingDetails? = null,
    val tranClass: String? = null,
    val tranType: String? = null,
    val tokenFormat: String? = null,
    val token: String? = null,
    val deviceInfo: PtDeviceInfo? = null,
    val digitalProduct: Boolean? = null,
    val cardDiscount: List<CardDiscounts>? = null,
    val cardApproval: CardApproval? = null,
    val paymentToken: String? = null,
    val tokenizedCardId: String? = null,
    val cardSecurityCode: String? = null,
    val expiryDate: String? = null,
    val transReference: String? = null,
    val hsToken: String? = null,
    val referenceOne: String? = null,
    val referenceTwo: String? = null,
    val referenceThree: String? = null,
    val timeout: Int? = null,
    val transactionId: String? = null
)

/**
 * None of these fields has a default, so each caller must pass all five, even if only as null;
 * month and year are numbers, not text.
 */
data class CardDetails(
    val cvv: String?,
    val expiryMonth: Int?,
    val expiryYear: Int?,
    val number: String?,
    val maskedCard: String?
)

/**
 * Only the two discount values default to null, so a discount may set just one of them. cardTypes
 * is a single String here, while the configuration's PaymentSdkCardDiscount takes a list of
 * prefixes.
 */
data class CardDiscounts(
    val discountPercentageValue: Double? = null,
    val discountFixValue: Double? = null,
    val cardTypes: String?,
    val discountTitle: String?
)

/**
 * Unlike the other records, all three fields are non-null, so an approval check must be fully
 * specified or left out as a whole.
 */
data class CardApproval(val validationUrl: String, val binLength: Int, val blockIfNoResponse: Boolean)

/**
 * Has the same address fields as ShippingDetails plus ip, the customer's address, which the
 * configuration validator requires to be well formed.
 */
data class CustomerDetails(
    val name: String?,
    val email: String?,
    val phone: String?,
    val street1: String?,
    val city: String?,
    val state: String?,
    val country: String?,
    val zip: String?,
    val ip: String?
)

/**
 * Has the billing fields of CustomerDetails without ip.
 */
data class ShippingDetails(
    val name: String?,
    val email: String?,
    val phone: String?,
    val street1: String?,
    val city: String?,
    val state: String?,
    val country: String?,
    val zip: String?
)
