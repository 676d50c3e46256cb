/*
 * Tests small shared pieces under Robolectric: the currency name lookup, the byte layout of
 * AES-encrypted requests, and the parcel round trip of the payment configuration. Each test stands
 * alone and needs no gateway.
 */
package com.payment.paymentsdk

import android.os.Parcel
import org.robolectric.RuntimeEnvironment
import com.payment.paymentsdk.helper.utilities.CurrencyNameResolver
import com.payment.paymentsdk.integrationmodels.PaymentSdkApms
import com.payment.paymentsdk.integrationmodels.PaymentSdkCardApproval
import com.payment.paymentsdk.integrationmodels.PaymentSdkCardDiscount
import com.payment.paymentsdk.integrationmodels.PaymentSdkConfigurationDetails
import com.payment.paymentsdk.integrationmodels.PaymentSdkTokenise
import com.payment.paymentsdk.save_cards.entities.PaymentSDKSavedCardInfo
import com.payment.paymentsdk.sharedclasses.utils.AesRequestEncryptor
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharedUtilitiesTest {
    @Test fun currencyNames() {
        val resolver = CurrencyNameResolver(RuntimeEnvironment.getApplication())
        // A known code resolves whatever its case; an unknown code comes back as given, and null
        // gives an empty string.
        assertEquals("US Dollar", resolver.resolveCurrencyName("usd"))
        assertEquals("xyz", resolver.resolveCurrencyName("xyz"))
        assertEquals("", resolver.resolveCurrencyName(null))
    }

    @Test fun encryptedRequestsHoldTheIvThenTheInput() {
        // encrypt returns a nullable body, so !! fails the test on null.
        val body = AesRequestEncryptor(CLIENT_KEY).encrypt("{\"cartId\":\"cart-1\"}")!!
        // Writing the request body into an okio Buffer yields the exact bytes it would send over
        // the network.
        val bytes = Buffer().also(body::writeTo).readByteArray()
        // The first plain block is the IV itself, so under a zero IV it decrypts to zeros: under
        // its own IV it gives the 16 IV characters. The input follows it.
        val plain = Cipher.getInstance("AES/CBC/PKCS5Padding")
            .apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(CLIENT_KEY.toByteArray(), "AES"), IvParameterSpec(ByteArray(16))) }
            .doFinal(bytes)
        // The gateway's read() decrypts the same way and drops these 16 bytes before parsing the
        // JSON.
        assertTrue(plain.copyOf(16).all { it == 0.toByte() })
        assertEquals("{\"cartId\":\"cart-1\"}", plain.copyOfRange(16, plain.size).toString(Charsets.UTF_8))
    }

    @Test fun theConfigurationSurvivesAParcel() {
        // Sets nested lists, objects, an enum and a null linkBillingNameWithCardHolderName, so
        // each of them must be written and read back.
        val config = config().copy(
            cardDiscount = listOf(PaymentSdkCardDiscount(listOf("4111"), 10.0, "Ten", true)),
            cardApproval = PaymentSdkCardApproval("https://approve.test", 6, true),
            alternativePaymentMethods = listOf(PaymentSdkApms.VALU), savedCardInfo = PaymentSDKSavedCardInfo("4111 ****", "visa"),
            token = "tok", tokeniseType = PaymentSdkTokenise.USER_MANDATORY, request3DS = true,
            linkBillingNameWithCardHolderName = null, hideCardScanner = true, screenTitle = "Pay"
        )
        val parcel = Parcel.obtain()
        config.writeToParcel(parcel, 0)
        // Rewinding is needed before reading; without it createFromParcel would start at the end
        // of the written data.
        parcel.setDataPosition(0)
        // Equality compares every field, since copy shows the configuration is a data class.
        assertEquals(config, PaymentSdkConfigurationDetails.createFromParcel(parcel))
        // Returns the parcel to its pool once the check is done.
        parcel.recycle()
    }
}
