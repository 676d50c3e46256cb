package com.payment.paymentsdk.sharedclasses.sealed

/**
 * The field of a billing or shipping section that failed, for the section to show.
 */
sealed class MissingInfoEvent {
    data object DetailsMissing : MissingInfoEvent()
    data class NameMissing(val isEmpty: Boolean) : MissingInfoEvent()
    data class EmailMissing(val isEmpty: Boolean) : MissingInfoEvent()
    data class PhoneMissing(val isEmpty: Boolean) : MissingInfoEvent()
    data class CountryMissing(val isEmpty: Boolean) : MissingInfoEvent()
    data class CityMissing(val isEmpty: Boolean) : MissingInfoEvent()
    data class StateMissing(val isEmpty: Boolean) : MissingInfoEvent()
    data class AddressLineMissing(val isEmpty: Boolean) : MissingInfoEvent()
    data class ZipMissing(val isEmpty: Boolean) : MissingInfoEvent()
}
