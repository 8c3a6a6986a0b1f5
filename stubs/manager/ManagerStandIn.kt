// Stand-in for the servers the app talks to: the sign-in service (https://login.example), the
// account manager (https://subscriptions.example) and the network probe addresses. One HTTPS server
// on 127.0.0.1:443 answers from stubs/manager/data.json; the names reach it through the hosts file
// stubs/hosts and its certificate (made by stubs/manager/tls.sh) through the JVM's trust store.
package app.zallenix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsParameters
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object ManagerStandIn {
    private val data = JSONObject(File("stubs/manager/data.json").readText())
    private val accounts = data.getJSONArray("accounts").let { list -> (0 until list.length()).map(list::getJSONObject) }
    private val configurations = data.getJSONArray("configurations")
    private val catalogHash = hex(MessageDigest.getInstance("SHA-256").digest(configurations.toString().toByteArray()))
    private val random = SecureRandom()

    /** Codes handed out by the browser sign-in, each good for one exchange. */
    private val codes = ConcurrentHashMap<String, JSONObject>()

    /** Hosts that answer as if the network blocked them. */
    val unreachable: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private var server: HttpsServer? = null

    /** The stand-in server's TLS, with the certificate that stubs/manager/tls.sh made. */
    val tls: SSLContext by lazy {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File("target/stubs/server.p12").inputStream().use { load(it, password) }
        }
        SSLContext.getInstance("TLS", "SunJSSE").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null)
        }
    }

    @Synchronized
    fun start() {
        if (server != null) return
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 50).apply {
            httpsConfigurator = object : HttpsConfigurator(tls) {
                // Android's HTTP client asks for ALPN and needs a protocol back.
                override fun configure(params: HttpsParameters) {
                    params.setSSLParameters(tls.defaultSSLParameters.apply { applicationProtocols = arrayOf("http/1.1") })
                }
            }
            createContext("/") { exchange -> exchange.use { respond(it) } }
            start()
        }
    }

    private fun respond(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val body = if (exchange.requestMethod == "POST") JSONObject(exchange.requestBody.readBytes().decodeToString()) else null
        when {
            host in unreachable -> send(exchange, 503, JSONObject())
            host == "login.example" && path == "/api/v3/mobile/providers" -> {
                val enabled = data.getJSONObject("providers")
                send(exchange, 200, JSONObject().put("providers", JSONArray(enabled.keySet().filter(enabled::getBoolean))))
            }
            host == "login.example" && path == "/api/v3/mobile/login" -> {
                val account = accounts.firstOrNull {
                    it.getString("email") == body!!.getString("email") && it.getString("password") == body.getString("password")
                }
                if (account == null) send(exchange, 401, JSONObject()) else send(exchange, 200, session(account))
            }
            host == "login.example" && path.startsWith("/auth/") -> {
                // The browser signs in the first active account with the provider and returns to the app.
                val code = hex(ByteArray(32).also(random::nextBytes))
                codes[code] = accounts.first { it.getString("status") == "active" }
                exchange.responseHeaders.add("Location", "zallenix://auth?code=$code")
                exchange.sendResponseHeaders(302, -1)
            }
            host == "login.example" && path == "/api/v3/mobile/exchange" -> {
                val account = codes.remove(body!!.getString("code"))
                if (account == null) send(exchange, 401, JSONObject()) else send(exchange, 200, session(account))
            }
            host == "subscriptions.example" && path == "/api/v2/device/access" -> {
                val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
                val account = accounts.firstOrNull { it.getString("token") == token }
                if (account == null) send(exchange, 401, JSONObject()) else send(exchange, 200, seal(payload(account, body!!), body))
            }
            else -> send(exchange, 200, JSONObject().put("ok", true))
        }
    }

    private fun session(account: JSONObject) = JSONObject()
        .put("endpoint", "https://subscriptions.example/api/v1/device/configurations")
        .put("token", account.getString("token"))
        .put("account", account.getString("email"))

    /** The payload that the device installs, without the configurations it already holds. */
    private fun payload(account: JSONObject, request: JSONObject): JSONObject {
        val issuedAt = System.currentTimeMillis() / 1000
        val payload = JSONObject()
            .put("status", account.getString("status"))
            .put("issuedAt", issuedAt)
            .put("expiresAt", issuedAt + 12 * 3600)
            .put("catalogHash", catalogHash)
            .put("runtimePolicy", data.getJSONObject("runtimePolicy"))
        if (request.getString("knownCatalogHash") != catalogHash) payload.put("configurations", configurations)
        return payload
    }

    /** The access reply: the payload sealed to the request's device key and signed with the manager's key. */
    fun seal(payload: JSONObject, request: JSONObject): JSONObject {
        val requestId = request.getString("requestId")
        val keyId = request.getString("deviceKeyId")
        val decoder = Base64.getDecoder()
        val encoder = Base64.getEncoder()
        val deviceKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(decoder.decode(request.getString("publicKeySpki"))))
        val transportKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val iv = ByteArray(12).also(random::nextBytes)
        val ciphertext = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, transportKey, GCMParameterSpec(128, iv))
            updateAAD("zallenix-config-v1|$requestId|$keyId".toByteArray())
            doFinal(payload.toString().toByteArray())
        }
        val wrappedKey = Cipher.getInstance("RSA/ECB/OAEPPadding").run {
            init(Cipher.ENCRYPT_MODE, deviceKey, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT))
            doFinal(transportKey.encoded)
        }
        val envelope = JSONObject()
            .put("version", 1).put("algorithm", "RSA-OAEP-SHA256-MGF1-SHA1+A256GCM")
            .put("requestId", requestId).put("deviceKeyId", keyId)
            .put("wrappedKey", encoder.encodeToString(wrappedKey))
            .put("iv", encoder.encodeToString(iv))
            .put("ciphertext", encoder.encodeToString(ciphertext))
        val signed = encoder.encodeToString(envelope.toString().toByteArray())
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(signingKey)
            update(signed.toByteArray(Charsets.US_ASCII))
            sign()
        }
        return JSONObject().put("signedEnvelope", signed).put("signature", encoder.encodeToString(signature))
    }

    private val signingKey by lazy {
        val pem = File("stubs/manager/manager-signing-key.pem").readText()
            .replace("-----BEGIN PRIVATE KEY-----", "").replace("-----END PRIVATE KEY-----", "")
        KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)))
    }

    private fun send(exchange: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
