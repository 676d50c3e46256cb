package com.payment.paymentsdk.sharedclasses.base

/**
 * The fields that billing and shipping details share, as DetailsValidator reads them.
 */
abstract class BaseBillingShippingDetails {
    abstract var name: String?
    abstract var email: String?
    abstract var phone: String?
    abstract var countryCode: String?
    abstract var city: String?
    abstract var state: String?
    abstract var addressLine: String?
    abstract var zip: String?
}
