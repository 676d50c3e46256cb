/*
 * Defines a closed set of supported currencies, each a singleton carrying its ISO 4217 code.
 */
package com.payment.paymentsdk.helper.utilities

/**
 * The private constructor means the nested objects are the only instances, so a when expression
 * over Currency can be exhaustive.
 */
sealed class Currency private constructor(
    val code : String
) {


    data object AedCurrency : Currency(

        code = "AED"
    ) {
        /**
         * toString returns the bare code, which keeps string output equal to code.
         */
        override fun toString(): String = "AED"
    }

    data object EgpCurrency : Currency(

        code = "EGP"
    ) {
        override fun toString(): String = "EGP"
    }

    data object SarCurrency : Currency(

        code = "SAR"
    ) {
        override fun toString(): String = "SAR"
    }

    data object IqdCurrency : Currency(

        code = "IQD"
    ) {
        override fun toString(): String = "IQD"
    }

    data object UsdCurrency : Currency(

        code = "USD"
    ) {
        override fun toString(): String = "USD"
    }

    data object EurCurrency : Currency(

        code = "EUR"
    ) {
        override fun toString(): String = "EUR"
    }

    data object GbpCurrency : Currency(

        code = "GBP"
    ) {
        override fun toString(): String = "GBP"
    }

    data object JodCurrency : Currency(

        code = "JOD") {
        override fun toString(): String = "JOD"
    }

    data object OmrCurrency : Currency(

        code = "OMR") {
        override fun toString(): String = "OMR"
    }

}
