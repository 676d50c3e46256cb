/*
 * Calls the card and alternative-method repositories directly against a local PaymentGateway, with
 * no screen, and checks how each gateway answer maps onto TransactionResult. An approved or
 * declined card is Success, a redirect page is Failure, a gateway error body is Error, and an
 * unreachable server is NetworkError. Each test starts its own gateway and points AppConfig at it
 * before any request, then shuts it down afterwards.
 */
package com.payment.paymentsdk

import com.payment.paymentsdk.apms.model.repo.ApmsRepository
import com.payment.paymentsdk.creditcard.model.CardRequestBuilder
import com.payment.paymentsdk.creditcard.model.repo.CardRepository
import com.payment.paymentsdk.helper.AppConfig
import com.payment.paymentsdk.integrationmodels.PaymentSdkApms
import com.payment.paymentsdk.sharedclasses.model.TransactionResult
import com.payment.paymentsdk.sharedclasses.utils.AesRequestEncryptor
import com.payment.paymentsdk.sharedclasses.utils.SdkServiceUtils
import gateway.PaymentGateway
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.payment.paymentsdk.apms.model.TransactionRequestBuilder as ApmsRequestBuilder

@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {
    private val gateway = PaymentGateway(PROFILE_ID, SERVER_KEY, CLIENT_KEY)

    @Before fun start() {
        // AppConfig is global state that the repositories read, so the URL must come from the
        // started server before any submit; it ends with a slash, which the path checks below rely
        // on.
        AppConfig.gatewayUrl = gateway.start().url
        AppConfig.apiKey = SERVER_KEY
    }

    @After fun stop() = gateway.shutdown()

    /**
     * key replaces the key the repository sends; the gateway rejects any authorization other than
     * SERVER_KEY before it reads the body.
     */
    private fun card(number: String, key: String = SERVER_KEY) = runBlocking {
        CardRepository(SdkServiceUtils(key)).submit(
            CardRequestBuilder(config()).setCardNumber(number).setCvv("123").setExpiryMonth("12").setExpiryYear("39")
                .setHolderName("Jane").build()
        )
    }

    @Test fun cardRequests() {
        val approved = card("4111111111111111") as TransactionResult.Success
        assertEquals("A", approved.value.paymentResult?.responseStatus)
        assertEquals("cart-1", approved.value.cartId)
        // This number fails the Luhn check (its last digit is one off from 4111111111111111), so
        // the gateway declines it, yet the repository still returns Success carrying the "D"
        // answer.
        assertEquals("D", (card("4111111111111112") as TransactionResult.Success).value.paymentResult?.responseStatus)

        // 4000000000000002 passes Luhn (reversed, digit 2 plus the doubled 4 gives 2 + 8 = 10) and
        // starts with 400000, so the gateway answers with a page instead of a result, which
        // arrives as Failure.
        val redirect = card("4000000000000002") as TransactionResult.Failure
        assertTrue(redirect.value.redirectUrl!!.startsWith(AppConfig.gatewayUrl))
        // With no callBack in the request, the page returns to the gateway's own payment/return
        // path.
        assertEquals(AppConfig.gatewayUrl + "payment/return", redirect.value.returnX)

        val error = card("4111111111111111", key = "wrong") as TransactionResult.Error
        // Code 1 is the gateway's authentication failure, checked before anything else on a
        // payment request.
        assertEquals("1", error.value.code)
    }

    @Test fun encryptedRequests() {
        val body = ApmsRequestBuilder(config()).setApmNames(listOf(PaymentSdkApms.VALU)).build()
        // The body goes out AES-encrypted with the client key; the gateway decrypts it and, seeing
        // payment methods, answers with a page, so Failure is the expected outcome.
        val redirect = runBlocking { ApmsRepository(AesRequestEncryptor(CLIENT_KEY)).submit(body) }
        assertTrue(redirect is TransactionResult.Failure)
        val wrongKey = runBlocking { ApmsRepository(AesRequestEncryptor(CLIENT_KEY.reversed())).submit(body) }
        // Code 2 means the authorization passed but the body could not be decrypted or parsed with
        // the client key.
        assertEquals("2", (wrongKey as TransactionResult.Error).value.code)
    }

    @Test fun theNetworkDown() {
        // Shutting the server before the call makes the connection itself fail rather than return
        // an HTTP error; @After shuts it again.
        gateway.shutdown()
        assertEquals(TransactionResult.NetworkError, card("4111111111111111"))
    }
}
