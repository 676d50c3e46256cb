package com.payment.paymentsdk.sharedclasses.utils

import android.util.Base64
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * AES/CBC/PKCS5Padding request-body encryptor.
 *
 * Encryption:
 *   1. random16  = 16 bytes from CSPRNG
 *   2. iv_string = Base64(random16)[:16]
 *   3. plaintext = iv_string + input
 *   4. cipher    = AES/CBC/PKCS5Padding(key, iv = iv_string.UTF-8, plaintext.UTF-8)
 */
class AesRequestEncryptor(private val key: String) {

    companion object {
        private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
        private const val ALGORITHM       = "AES"
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * Null input is appended as the text "null". The first 16 bytes of the encrypted content are
     * the IV characters themselves.
     */
    fun encrypt(plaintext: String?): RequestBody? {
        // Step 1 — generate 16 cryptographically random bytes
        val random16 = ByteArray(16).also { SecureRandom().nextBytes(it) }

        // Step 2 — derive IV string (ASCII chars) from the random bytes
        val iv16Str = Base64.encodeToString(random16, Base64.DEFAULT).substring(0, 16)

        // Step 3 — build content = iv_string + plaintext
        val content = iv16Str + plaintext

        // Step 4 — AES-CBC encrypt; IV for cipher = iv_string.UTF-8
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The key's UTF-8 bytes must be 16, 24 or 32 long, or init throws InvalidKeyException.
        val secretKey = SecretKeySpec(key.toByteArray(Charsets.UTF_8), ALGORITHM)
        val ivBytes = iv16Str.toByteArray(Charsets.UTF_8)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, IvParameterSpec(ivBytes))

        // PKCS5 pads up to a whole block: 16 IV bytes plus a 10-byte input (26) becomes 32 bytes
        // of ciphertext.
        val ciphertext = cipher.doFinal(content.toByteArray(Charsets.UTF_8))

        // Step 5 — wrap the raw ciphertext as the request body
        return ciphertext?.toRequestBody("application/octet-stream".toMediaType())
    }

}
