/*
 * Fetches a signed, encrypted device configuration from the management server and installs it, and
 * decides whether access is allowed when that server can't be reached. update runs one at a time
 * under a shared mutex and a 60-second timeout. It makes sure an RSA-OAEP decryption key exists in
 * the Android keystore, then sends a JSON request with a random request id and the key's
 * fingerprint. It tries each manager endpoint in turn until one response verifies, decrypts and
 * passes its checks. checkAccess wraps update and falls back to the stored denial and offline
 * flags.
 */
package app.zallenix.config

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import app.zallenix.BuildConfig
import app.zallenix.DataStore
import app.zallenix.core.ConfigEnvelope
import app.zallenix.core.ManagerSignature
import java.net.URI
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

class ConfigUpdater(private val data: DataStore) {
    companion object {
        /**
         * Held in the companion, so every ConfigUpdater instance shares it and only one update
         * runs at a time.
         */
        private val updateMutex = Mutex()
        fun validateUrl(value: String): URI {
            val uri = URI(value.trim())
            val ok = uri.scheme == "https" && !uri.host.isNullOrBlank() &&
                (uri.port == -1 || uri.port in 1..65535) && uri.userInfo == null && uri.fragment == null &&
                uri.rawQuery == null
            require(ok) { "Требуется HTTPS-адрес API без логина, query и фрагмента" }
            return uri
        }
    }

    /**
     * The timeout also counts time spent waiting for the mutex.
     */
    suspend fun update(tunnelPort: Int? = null): Int = withTimeout(60_000) {
        updateMutex.withLock {
            withContext(Dispatchers.IO) {
                // Kept as a pair (url, token) so the check after decryption can detect settings
                // that changed mid-request.
                val manager = data.managerSettings()
                val url = manager.first
                val token = manager.second
                require(url.isNotBlank()) { "Укажите HTTPS-адрес управляющего сервера в настройках" }
                validateUrl(url)

                val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                val alias = "zallenix.config.rsa.v1"
                // The key pair is created only on the first run, so later runs reuse it and
                // deviceKeyId stays the same.
                if (!keyStore.containsAlias(alias)) {
                    val generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")
                    generator.initialize(
                        KeyGenParameterSpec.Builder(
                            alias,
                            KeyProperties.PURPOSE_DECRYPT
                        ).setKeySize(2048)
                            .setDigests(KeyProperties.DIGEST_SHA256)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                            .build()
                    )
                    generator.generateKeyPair()
                }
                val publicDer = keyStore.getCertificate(alias).publicKey.encoded
                // Lowercase hex of the SHA-256 of the DER public key, so 32 bytes become 64
                // characters.
                val deviceKeyId = MessageDigest.getInstance("SHA-256").digest(publicDer)
                    .joinToString("") { "%02x".format(it) }
                val encoder = Base64.getEncoder()
                // 32 random bytes become a 44-character Base64 id, which is passed to decrypt to
                // tie the response to this request.
                val requestIdBytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
                val requestId = encoder.encodeToString(requestIdBytes)
                val request = JSONObject()
                    .put("schemaVersion", 1).put("requestId", requestId)
                    .put("deviceKeyId", deviceKeyId)
                    .put("accessRoute", if (tunnelPort == null) "direct" else "tunnel")
                    .put("knownCatalogHash", data.cachedCatalogHash())
                    .put("publicKeySpki", encoder.encodeToString(publicDer))
                    .put("platform", "android").put("appVersion", BuildConfig.VERSION_NAME)

                // Keeps only the most recent endpoint failure, which is rethrown if every endpoint
                // fails.
                var lastError: Exception? = null
                for (endpoint in data.managerEndpoints()) {
                    try {
                        currentCoroutineContext().ensureActive()
                        val configUrl = validateUrl(
                            endpoint.replace("/v1/device/configurations", "/v2/device/access")
                        )
                        val responseText = ManagerTransport.post(
                            configUrl, token,
                            request.toString().toByteArray(), tunnelPort
                        )
                        val document = JSONObject(responseText)
                        // The signature is checked before the private key is used to decrypt.
                        val verified = ManagerSignature.verify(document, data.managerSigningKey())
                        val privateKey = keyStore.getKey(alias, null) as PrivateKey
                        val payload = ConfigEnvelope.decrypt(verified, requestId, deviceKeyId, privateKey)
                        currentCoroutineContext().ensureActive()
                        // If the settings were edited during the request, this throws and is
                        // handled like any other endpoint failure.
                        require(manager == data.managerSettings())
                        val status = payload.getString("status")
                        // A status other than active is recorded and stops the loop, because the
                        // catch below rethrows AccessDenied.
                        if (status != "active") {
                            data.denyAccess(status)
                            throw AccessDenied(status)
                        }
                        require(payload.has("runtimePolicy")) {
                            "Управляющий сервер ещё не выдал политику подключения"
                        }
                        val issuedAt = payload.getLong("issuedAt")
                        // expiresAt may be at most 86400 later than issuedAt; for example,
                        // issuedAt 1000 allows expiresAt up to 87400.
                        require(
                            payload.getLong("expiresAt") <=
                                issuedAt + 86400
                        )
                        return@withContext data.installManaged(data.restoreUnchangedCatalog(payload), manager)
                    } catch (e: AccessDenied) {
                        throw e
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        lastError = e
                    }
                }
                // An empty endpoint list ends here with IllegalStateException.
                throw lastError ?: IllegalStateException("Нет адресов управления")
            }
        }
    }

    /**
     * Returns true when no manager URL is set or the update succeeds, and false when the offline
     * fallback allows access.
     */
    suspend fun checkAccess(tunnelPort: Int? = null): Boolean {
        if (data.managerUrl().isBlank()) return true
        try { update(tunnelPort); return true } catch (e: AccessDenied) {
            throw e
        } catch (e: TimeoutCancellationException) {
            // Placed before the CancellationException catch because it is a subclass. ensureActive
            // rethrows only if the caller itself was cancelled; update's own timeout falls through
            // to the stored state.
            currentCoroutineContext().ensureActive()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
        // Manager unreachable: fall back to the stored access state
        data.accessDenial()?.let { throw AccessDenied(it) }
        // With no stored denial, access still requires the offline allowance.
        if (!data.offlineAllowed()) throw AccessDenied("offline_expired")
        return false
    }
}
