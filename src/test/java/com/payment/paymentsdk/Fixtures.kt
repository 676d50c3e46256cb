/*
 * Shared fixtures for the tests: profile and key constants, plus billing, shipping and
 * configuration values that pass validation as they stand. Tests change single fields with copy.
 */
package com.payment.paymentsdk

import com.payment.paymentsdk.integrationmodels.PaymentSdkBillingDetails
import com.payment.paymentsdk.integrationmodels.PaymentSdkConfigurationDetails
import com.payment.paymentsdk.integrationmodels.PaymentSdkShippingDetails

const val PROFILE_ID = "42"
const val SERVER_KEY = "SK-test-server-key"
/**
 * The client key is passed in every config() alongside the server key.
 */
const val CLIENT_KEY = "CK-test-client-key-0123456789abc"

/**
 * The empty zip passes only because AE exempts zip codes.
 */
fun billing() = PaymentSdkBillingDetails("Dubai", "AE", "payer@example.com", "Jane Payer", "+971500000000", "Dubai", "1 Main St", "")

/**
 * The shipping country EG is shown as Egypt in the shipping section.
 */
fun shipping() = PaymentSdkShippingDetails("Cairo", "EG", "payer@example.com", "Jane Payer", "+20100000000", "Cairo", "2 Nile St", "11511")

/**
 * This configuration is Valid on its own. Its 20.0 amount and AED currency are the base for the
 * amount and discount figures the screen tests expect.
 */
fun config() = PaymentSdkConfigurationDetails(
    profileId = PROFILE_ID, serverKey = SERVER_KEY, clientKey = CLIENT_KEY, amount = 20.0, currencyCode = "AED",
    cartId = "cart-1", cartDescription = "Taxi ride", customerIp = "10.0.0.1", merchantCountry = "AE",
    billingDetails = billing(), shippingDetails = shipping()
)
