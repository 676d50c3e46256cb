package com.payment.paymentsdk.helper.utilities

import java.util.Locale

/**
 * Countries by their ISO 3166 codes and English names, and the zip rules of the address checks.
 */
object CountryUtils {
    private val namesByIso: Map<String, String> = Locale.getISOCountries()
        .associateWith { Locale("", it).getDisplayCountry(Locale.ENGLISH) }

    /** Country names, sorted, as the picker lists them. */
    fun countries(): List<String> = namesByIso.values.sorted()

    fun isoFor(name: String?): String? = namesByIso.entries.firstOrNull { it.value == name }?.key

    fun nameFor(iso: String?): String? = namesByIso[iso?.uppercase()]

    /** True for a known two-letter code, in either case. */
    fun isValidCountry(code: String?): Boolean = code != null && code.uppercase() in namesByIso

    /** Countries without postal codes. */
    fun getZipExemptCountries(): Set<String> = setOf(
        "AE", "AG", "AO", "AW", "BF", "BI", "BJ", "BO", "BS", "BW", "BZ", "CD", "CF", "CG", "CI", "CK", "CM", "DJ",
        "DM", "ER", "FJ", "GD", "GH", "GM", "GQ", "GY", "HK", "KI", "KM", "KN", "KP", "LY", "ML", "MO", "MR", "MW",
        "NR", "NU", "QA", "RW", "SB", "SC", "SL", "SR", "ST", "SY", "TD", "TG", "TK", "TL", "TO", "TV", "UG", "VU",
        "YE", "ZW"
    )

    /** Countries whose postal codes may be left out. */
    fun getZipOptionalCountries(): Set<String> = setOf("BH", "EG", "JO", "KW", "LB", "OM", "SA")

    /** Territories that one postal code serves whole. */
    fun getFixedZipCodes(): Map<String, String> = mapOf(
        "AI" to "AI-2640", "FK" to "FIQQ 1ZZ", "GI" to "GX11 1AA", "GS" to "SIQQ 1ZZ", "PN" to "PCRN 1ZZ",
        "SH" to "STHL 1ZZ"
    )
}
