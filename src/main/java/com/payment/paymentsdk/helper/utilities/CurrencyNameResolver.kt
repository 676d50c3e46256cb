/*
 * Turns a currency code string into a localized display name from string resources. The input is
 * matched without regard to case against the supported Currency objects, and unknown codes fall
 * back to text instead of failing.
 */
package com.payment.paymentsdk.helper.utilities

import android.content.Context
import com.payment.paymentsdk.R

class CurrencyNameResolver (
    private val context: Context
) {

    /**
     * Keys are the Currency singletons, so lookups match by object identity.
     */
    private val currencyNames : Map<Currency, Int> =
        mapOf(

            Currency.EgpCurrency to R.string.EGP,

            Currency.AedCurrency to R.string.AED,

            Currency.SarCurrency to R.string.SAR,

            Currency.IqdCurrency to R.string.IQD,

            Currency.UsdCurrency to R.string.USD,

            Currency.EurCurrency to R.string.EUR,

            Currency.GbpCurrency to R.string.GBP,

            Currency.JodCurrency to R.string.JOD,

            Currency.OmrCurrency to R.string.OMR
        )

    private fun getCurrencyName(
        currency: Currency
    ) : String {
        val resId : Int? =
            currencyNames[currency]

        // Any currency without a map entry shows its plain code rather than a localized name.
        return resId?.let {
            context.getString(
                it
            )
        } ?: currency.code
    }

    fun resolveCurrencyName(code: String?): String {
        // Null input yields an empty string, not an exception.
        if (code == null) return ""
        // Matching is case-insensitive: "usd" resolves to UsdCurrency and then to R.string.USD,
        // while an unsupported code such as "chf" is returned unchanged, keeping its original
        // case.
        val currency = when (code.uppercase()) {
            "EGP" -> Currency.EgpCurrency
            "AED" -> Currency.AedCurrency
            "SAR" -> Currency.SarCurrency
            "IQD" -> Currency.IqdCurrency
            "USD" -> Currency.UsdCurrency
            "EUR" -> Currency.EurCurrency
            "GBP" -> Currency.GbpCurrency
            "JOD" -> Currency.JodCurrency
            "OMR" -> Currency.OmrCurrency
            else -> return code // fallback: return the original string
        }
        return getCurrencyName(currency)
    }
}
