/*
 * Posts JSON to a path under AppConfig.gatewayUrl and turns the raw HTTP answer into a
 * TransactionResult. send runs the blocking call on the IO dispatcher and turns a network failure
 * into NetworkError. read then sorts the status and body into Success, a pending page (Failure),
 * the gateway's Error, or Cancelled. The HTTP client and Gson live in the companion object, so all
 * instances share them and only apiKey differs.
 */
package com.payment.paymentsdk.sharedclasses.utils

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.payment.paymentsdk.helper.AppConfig
import com.payment.paymentsdk.helper.extensions.toJson
import com.payment.paymentsdk.sharedclasses.model.TransactionResult
import com.payment.paymentsdk.sharedclasses.model.response.ErrorResponseBody
import com.payment.paymentsdk.sharedclasses.model.response.TransactionResponseBody
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends requests to the gateway at AppConfig.gatewayUrl, authorised by apiKey (the server key),
 * and reads each answer as a TransactionResult.
 */
class SdkServiceUtils(private val apiKey: String) {

    /**
     * Serialises with the project's toJson extension and tags the body as JSON, the form send
     * expects for unencrypted requests.
     */
    fun json(body: Any): RequestBody = body.toJson().toRequestBody("application/json".toMediaType())

    /**
     * withContext keeps the blocking execute off the caller's thread, so callers must be inside a
     * coroutine.
     */
    suspend fun send(path: String, body: RequestBody): TransactionResult = withContext(Dispatchers.IO) {
        // trimEnd makes a base with or without a trailing slash give the same URL: "base/" and
        // "base" both become "base/payment/request".
        val request = Request.Builder()
            .url(AppConfig.gatewayUrl.trimEnd('/') + "/" + path)
            .header("authorization", apiKey)
            .post(body)
            .build()
        // Only IOException is caught, which covers refused connections and timeouts; any other
        // exception thrown here reaches the caller.
        try {
            // use closes the response after its body is read in full. A missing body becomes an
            // empty string, which Gson parses to null, so read returns Cancelled.
            client.newCall(request).execute().use { response ->
                read(response.isSuccessful, response.body?.string().orEmpty())
            }
        } catch (e: IOException) {
            // The tests expect this to end the screen with the network error message.
            TransactionResult.NetworkError
        }
    }

    /**
     * A finished transaction, a page to open first (redirectUrl), or the gateway's error body;
     * anything else can't be read.
     */
    private fun read(isSuccessful: Boolean, text: String): TransactionResult = try {
        // isSuccessful means a 2xx status; every other status goes to the error-body branch.
        if (isSuccessful) {
            val body = gson.fromJson(text, TransactionResponseBody::class.java)
            when {
                // This is checked first, so a 2xx body with no tranRef is Cancelled even if it
                // carries a redirectUrl.
                body?.tranRef == null -> TransactionResult.Cancelled
                // A non-empty redirectUrl means the transaction is not finished. The whole body
                // goes with the result so the caller can open the page and later return through
                // returnX.
                !body.redirectUrl.isNullOrEmpty() -> TransactionResult.Failure(body)
                else -> TransactionResult.Success(body)
            }
        } else {
            // For example, a 401 answer with a code of 1 becomes Error, which the wrong-server-key
            // test expects. A body without a code, or an empty one, falls back to Cancelled.
            gson.fromJson(text, ErrorResponseBody::class.java)?.takeIf { it.code != null }
                ?.let { TransactionResult.Error(it) } ?: TransactionResult.Cancelled
        }
    } catch (e: JsonParseException) {
        // Malformed JSON in either branch throws JsonParseException or one of its subclasses, and
        // ends as Cancelled instead of crashing the payment.
        TransactionResult.Cancelled
    }

    companion object {
        /**
         * One client for the whole process shares its connection pool, so building a new
         * SdkServiceUtils for each call, as TokenizationRepository does, adds no connection cost.
         */
        private val client = OkHttpClient()
        private val gson = Gson()
        /**
         * The path constants are appended after the slash that send adds to the gateway URL.
         */
        const val PAYMENT_REQUEST = "payment/request"
        const val PAYMENT_QUERY = "payment/query"
    }
}
