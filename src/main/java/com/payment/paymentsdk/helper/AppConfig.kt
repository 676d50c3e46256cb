package com.payment.paymentsdk.helper

abstract class AppConfig {
    /**
     * These are process-wide mutable values; every reader sees whatever was last assigned.
     */
    companion object {
        var testMode : Boolean = false
        var loggingEnabled : Boolean = false
        var apiKey : String = ""
        var sessionToken : String = ""
        /**
         * Where the payment gateway listens; every repository sends its requests here.
         */
        var gatewayUrl : String = "http://localhost:8080/"
    }
}
