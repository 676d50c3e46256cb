// Stand-in for the payment gateway that the SDK's repositories talk to; the real one can't be had
// here. A small HTTP server on 127.0.0.1 (okhttp's MockWebServer with a dispatcher of its own) for one
// merchant profile, computing every answer from the request and keeping its transactions in memory:
// - POST /payment/request (authorization: the server key; JSON, or encrypted with the client key in
//   AesRequestEncryptor's layout): cards are declined on a failed Luhn check, a past expiry or a CVV of
//   the wrong length (4 for Amex, else 3); numbers starting with 400000, and saved cards with a token it
//   issued, get a 3-D Secure page; other cards are approved, with a token when tokenFormat is asked.
//   Alternative methods get their page; recurring requests are approved with a token it issued, else
//   declined; Samsung Pay requests are approved with a transaction id, else declined.
// - GET /page/{tranRef} shows a plain HTML form; POST completes the transaction and redirects to the
//   request's callback, or to /payment/return.
// - POST /payment/query {profileId, tranRef} returns the stored transaction.
// An unknown profile or a wrong key gets an error body {code, msg, trace}.
package gateway

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class PaymentGateway(private val profileId: String, private val serverKey: String, private val clientKey: String) {
    private val server = MockWebServer()
    private val counter = AtomicInteger()
    private val transactions = ConcurrentHashMap<String, JsonObject>()
    private val pages = ConcurrentHashMap<String, Pair<JsonObject, String>>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()

    /** The gateway's base URL, for AppConfig.gatewayUrl. */
    val url: String get() = server.url("/").toString()

    /** How many payments have been asked for so far. */
    val payments: Int get() = counter.get()

    /** Starts listening on 127.0.0.1 at port, or at any free port for 0. */
    fun start(port: Int = 0) = apply {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = try {
                route(request)
            } catch (e: RuntimeException) {
                error(400, 5, "The request could not be read")
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    fun shutdown() = server.shutdown()

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        return when {
            path.startsWith("/page/") && request.method == "GET" ->
                if (pages.containsKey(path.removePrefix("/page/"))) html("<form method=\"post\"><button>Authenticate</button></form>")
                else error(404, 4, "Unknown transaction")
            path.startsWith("/page/") -> complete(path.removePrefix("/page/"))
            path == "/payment/return" -> html("<p>Done</p>")
            request.getHeader("authorization") != serverKey -> error(401, 1, "Authentication failed: check the server key")
            path != "/payment/request" && path != "/payment/query" -> error(404, 4, "Unknown path")
            else -> {
                val body = read(request) ?: return error(400, 2, "The request could not be read: check the client key")
                if (path == "/payment/query") query(body) else pay(body)
            }
        }
    }

    /** The request's JSON: plain, or decrypted with the client key, dropping the 16 IV characters. */
    private fun read(request: RecordedRequest): JsonObject? {
        val bytes = request.body.readByteArray()
        val text = if (request.getHeader("Content-Type")?.startsWith("application/octet-stream") == true) {
            try {
                val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(clientKey.toByteArray(), "AES"), IvParameterSpec(ByteArray(16)))
                cipher.doFinal(bytes).drop(16).toByteArray().toString(Charsets.UTF_8)
            } catch (e: java.security.GeneralSecurityException) {
                return null
            }
        } else bytes.toString(Charsets.UTF_8)
        return try {
            JsonParser.parseString(text).asJsonObject
        } catch (e: RuntimeException) {
            null
        }
    }

    private fun pay(body: JsonObject): MockResponse {
        if (body.string("profileId") != profileId) return error(400, 3, "Unknown profile")
        val tranRef = "TST%07d".format(counter.incrementAndGet())
        val card = body.get("card")?.takeIf(JsonElement::isJsonObject)?.asJsonObject
        val methods = body.get("paymentMethods")?.takeIf(JsonElement::isJsonArray)?.asJsonArray ?: JsonArray()
        return when {
            methods.size() > 0 -> redirect(tranRef, body)
            body.string("tranClass").equals("recurring", true) -> finish(tranRef, body, body.string("referenceOne") in tokens, null)
            card == null -> finish(tranRef, body, !body.string("transactionId").isNullOrEmpty(), null)
            card.string("maskedCard") != null -> if (body.string("token") in tokens) redirect(tranRef, body) else finish(tranRef, body, false, card)
            !isCardValid(card) -> finish(tranRef, body, false, card)
            card.string("number")!!.startsWith(SECURE_RANGE) -> redirect(tranRef, body)
            else -> finish(tranRef, body, true, card)
        }
    }

    private fun isCardValid(card: JsonObject): Boolean {
        val number = card.string("number").orEmpty()
        val month = card.get("expiryMonth")?.asInt ?: 0
        val year = card.get("expiryYear")?.asInt ?: 0
        val now = Calendar.getInstance()
        val luhn = number.reversed().mapIndexed { i, c -> (c - '0').let { if (i % 2 == 1) (it * 2).let { d -> d / 10 + d % 10 } else it } }.sum() % 10 == 0
        val notExpired = month in 1..12 && year * 12 + month >= now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1
        val cvvLength = if (number.startsWith("34") || number.startsWith("37")) 4 else 3
        return number.length in 12..19 && number.all(Char::isDigit) && luhn && notExpired && card.string("cvv")?.length == cvvLength
    }

    /** A finished transaction, approved or declined, stored for queries. */
    private fun finish(tranRef: String, body: JsonObject, approved: Boolean, card: JsonObject?): MockResponse {
        val number = card?.string("number") ?: card?.string("maskedCard")
        val answer = JsonObject().apply {
            addProperty("tranRef", tranRef)
            addProperty("tranType", body.string("tranType"))
            addProperty("cartId", body.string("cartId"))
            addProperty("cartDescription", body.string("tranDesc"))
            addProperty("cartCurrency", body.string("authCurrency"))
            addProperty("cartAmount", body.get("tranTotal")?.asString)
            if (approved && (body.string("tokenFormat") != null || body.string("tranClass").equals("recurring", true))) {
                addProperty("token", (body.string("referenceOne") ?: UUID.randomUUID().toString()).also { tokens.add(it) })
            }
            add("paymentResult", JsonObject().apply {
                addProperty("responseStatus", if (approved) "A" else "D")
                addProperty("responseCode", if (approved) "G12345" else "400")
                addProperty("responseMessage", if (approved) "Authorised" else "Declined")
            })
            add("paymentInfo", JsonObject().apply {
                addProperty("cardType", number?.let { if (it.startsWith("4")) "Visa" else if (it.startsWith("5")) "MasterCard" else "Card" })
                addProperty("paymentDescription", number?.let { it.take(4) + " ##" + it.takeLast(4) })
            })
        }
        transactions[tranRef] = answer
        return json(200, answer)
    }

    private fun redirect(tranRef: String, body: JsonObject): MockResponse {
        val returnUrl = body.string("callBack") ?: server.url("/payment/return").toString()
        pages[tranRef] = body to returnUrl
        return json(200, JsonObject().apply {
            addProperty("tranRef", tranRef)
            addProperty("redirectUrl", server.url("/page/$tranRef").toString())
            addProperty("return", returnUrl)
        })
    }

    /** The payer completed the page: the transaction is approved and the page returns. */
    private fun complete(tranRef: String): MockResponse {
        val (body, returnUrl) = pages.remove(tranRef) ?: return error(404, 4, "Unknown transaction")
        val card = body.get("card")?.takeIf(JsonElement::isJsonObject)?.asJsonObject
        finish(tranRef, body, true, card)
        return MockResponse().setResponseCode(302).setHeader("Location", "$returnUrl?tranRef=$tranRef")
    }

    private fun query(body: JsonObject): MockResponse {
        if (body.string("profileId") != profileId) return error(400, 3, "Unknown profile")
        return transactions[body.string("tranRef")]?.let { json(200, it) } ?: error(404, 4, "Unknown transaction")
    }

    private fun JsonObject.string(name: String) = get(name)?.takeUnless(JsonElement::isJsonNull)?.asString

    private fun json(status: Int, body: JsonObject) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun html(body: String) =
        MockResponse().setHeader("Content-Type", "text/html").setBody("<html><body>$body</body></html>")

    private fun error(status: Int, code: Int, msg: String) = json(status, JsonObject().apply {
        addProperty("code", code)
        addProperty("msg", msg)
        addProperty("trace", "GW." + UUID.randomUUID().toString().take(8))
    })

    companion object {
        const val SECURE_RANGE = "400000"
    }
}
