/*
 * Opens a JSON config envelope addressed to one request and device key. It first checks the header
 * fields and sizes. It then unwraps a 32-byte AES key with RSA-OAEP using the device private key.
 * Finally it decrypts the AES-GCM ciphertext, with aad as additional authenticated data, and
 * parses the plaintext as JSON.
 */
package app.zallenix.core

import java.security.PrivateKey
import java.security.spec.MGF1ParameterSpec
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

object ConfigEnvelope {
    /**
     * Compared for exact equality with the envelope's algorithm field, so any other value is
     * rejected before decoding.
     */
    const val ALGORITHM = "RSA-OAEP-SHA256-MGF1-SHA1+A256GCM"

    // Binds the ciphertext to this request and device key.
    fun aad(requestId: String, keyId: String): ByteArray =
        "zallenix-config-v1|$requestId|$keyId".toByteArray(Charsets.UTF_8)

    fun decrypt(
        envelope: JSONObject,
        requestId: String,
        keyId: String,
        privateKey: PrivateKey
    ): JSONObject {
        // A failed require throws IllegalArgumentException, which Diagnostics.errorCode reports as
        // 2005.
        require(envelope.getInt("version") == 1 && envelope.getString("algorithm") == ALGORITHM)
        require(
            envelope.getString("requestId") == requestId &&
                envelope.getString("deviceKeyId") == keyId
        ) { "Ответ предназначен другому запросу или устройству" }
        val decoder = Base64.getDecoder()
        val wrappedKey = decoder.decode(envelope.getString("wrappedKey"))
        val iv = decoder.decode(envelope.getString("iv"))
        val ciphertext = decoder.decode(envelope.getString("ciphertext"))
        // 12 bytes is the GCM nonce size, and 256 bytes matches a 2048-bit RSA modulus. The
        // ciphertext must be at least 16 bytes because the 128-bit GCM tag is appended to it.
        require(iv.size == 12 && ciphertext.size in 16..1_048_576 && wrappedKey.size == 256)
        val rsaCipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
        // The OAEP parameters must match the sender exactly: SHA-256 for the label hash and SHA-1
        // inside MGF1, as ALGORITHM names. A mismatch makes doFinal throw.
        rsaCipher.init(
            Cipher.DECRYPT_MODE,
            privateKey,
            OAEPParameterSpec(
                "SHA-256",
                "MGF1",
                MGF1ParameterSpec.SHA1,
                PSource.PSpecified.DEFAULT
            )
        )
        val transportKey = rsaCipher.doFinal(wrappedKey)
        try {
            require(transportKey.size == 32)
            val aesCipher = Cipher.getInstance("AES/GCM/NoPadding")
            aesCipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(transportKey, "AES"),
                GCMParameterSpec(128, iv)
            )
            // AAD must be supplied before doFinal. If requestId or keyId differ from the values
            // the sender bound, the tag check fails and doFinal throws.
            aesCipher.updateAAD(aad(requestId, keyId))
            val plain = aesCipher.doFinal(ciphertext)
            return JSONObject(plain.toString(Charsets.UTF_8))
        } finally {
            // Zeroes the unwrapped key on every exit, including failed tag checks and JSON parse
            // errors.
            transportKey.fill(0)
        }
    }
}
