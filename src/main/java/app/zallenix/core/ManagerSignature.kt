/*
 * Checks a SHA256withRSA signature over a Base64 envelope and returns the decoded JSON only when
 * the signature holds.
 */
package app.zallenix.core

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONObject

object ManagerSignature {
    fun verify(response: JSONObject, pem: String): JSONObject {
        val envelope = response.getString("signedEnvelope")
        // The size cap is checked before any key parsing or signature work.
        require(envelope.length <= 2_000_000)
        // The PEM armor lines are stripped, and the MIME decoder skips line breaks; the key must
        // be X.509 SubjectPublicKeyInfo.
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getMimeDecoder().decode(pem.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", ""))))
        // The signature covers the envelope's Base64 text as ASCII bytes, not the decoded JSON.
        val valid = Signature.getInstance("SHA256withRSA").apply { initVerify(key); update(envelope.toByteArray(Charsets.US_ASCII)) }.verify(Base64.getDecoder().decode(response.getString("signature")))
        require(valid) { "Подпись управляющего сервера неверна" }
        return JSONObject(String(Base64.getDecoder().decode(envelope), Charsets.UTF_8))
    }
}
