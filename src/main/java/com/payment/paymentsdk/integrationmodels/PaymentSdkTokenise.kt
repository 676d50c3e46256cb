package com.payment.paymentsdk.integrationmodels

/**
 * Whether the card is saved as a token: never, always, only when the payer ticks the box, or
 * with the box ticked by default.
 */
enum class PaymentSdkTokenise {
    NONE, MERCHANT_MANDATORY, USER_MANDATORY, USER_OPTIONAL_DEFAULT_ON
}
