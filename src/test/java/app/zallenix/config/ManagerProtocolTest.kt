package app.zallenix.config

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.zallenix.DataStore
import app.zallenix.core.ConfigEnvelope
import app.zallenix.core.ManagerSignature
import app.zallenix.stubs.ManagerStandIn
import java.net.URI
import java.security.KeyPairGenerator
import java.util.Base64
import javax.net.ssl.SSLServerSocket
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ManagerProtocolTest {
    @Test
    fun sealedRepliesOpenOnlyForTheirRequestKeyAndSignature() {
        val device = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        val request = JSONObject().put("requestId", "request-1").put("deviceKeyId", "key-1")
            .put("publicKeySpki", Base64.getEncoder().encodeToString(device.public.encoded))
        val reply = ManagerStandIn.seal(JSONObject().put("status", "active"), request)
        val pem = DataStore(ApplicationProvider.getApplicationContext()).managerSigningKey()
        // Verification comes first and yields the envelope; decryption then needs the matching
        // request id, key id and private key.
        val envelope = ManagerSignature.verify(reply, pem)
        assertEquals("active", ConfigEnvelope.decrypt(envelope, "request-1", "key-1", device.private).getString("status"))
        // A different request id or key id is refused with IllegalArgumentException, even with the
        // right private key.
        assertThrows(IllegalArgumentException::class.java) { ConfigEnvelope.decrypt(envelope, "request-2", "key-1", device.private) }
        assertThrows(IllegalArgumentException::class.java) { ConfigEnvelope.decrypt(envelope, "request-1", "key-2", device.private) }
        // Adding 1 to the first byte changes the signature but keeps it valid Base64, so only the
        // signature check can reject it.
        val signature = Base64.getDecoder().decode(reply.getString("signature")).also { it[0] = (it[0] + 1).toByte() }
        val forged = JSONObject(reply.toString()).put("signature", Base64.getEncoder().encodeToString(signature))
        assertThrows(IllegalArgumentException::class.java) { ManagerSignature.verify(forged, pem) }
    }

    @Test
    fun postReadsChunkedAndSizedBodiesAndRefusesOtherStatuses() {
        // A chunked body whose second chunk carries an extension (;x=y) that must be skipped, a
        // Content-Length body, and a 503 that post must refuse.
        val replies = listOf(
            "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n6;x=y\r\n world\r\n0\r\n\r\n",
            "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello",
            "HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\n\r\n",
        )
        val requests = mutableListOf<String>()
        val server = ManagerStandIn.tls.serverSocketFactory.createServerSocket(0) as SSLServerSocket
        // Serves one connection per reply, in order, so the three post calls below must come in
        // the same order.
        thread(isDaemon = true) {
            for (reply in replies) server.accept().use { socket ->
                val input = socket.inputStream.bufferedReader()
                // Records the request line and headers up to the blank line; the body is not read.
                requests += generateSequence { input.readLine() }.takeWhile { it.isNotEmpty() }.joinToString("\n")
                socket.outputStream.write(reply.toByteArray())
            }
        }
        // Port 0 above lets the system pick a free port, which goes into the request URI.
        val uri = URI("https://login.example:${server.localPort}/v2/device/access")
        assertEquals("hello world", ManagerTransport.post(uri, "token", "{}".toByteArray(), null))
        assertEquals("hello", ManagerTransport.post(uri, "token", "{}".toByteArray(), null))
        val refused = assertThrows(IllegalArgumentException::class.java) { ManagerTransport.post(uri, "token", "{}".toByteArray(), null) }
        assertEquals("Управляющий сервер временно недоступен", refused.message)
        // Only the start of the first request is checked: the request line, Host with its port,
        // then the bearer token.
        assertTrue(requests[0].startsWith("POST /v2/device/access HTTP/1.1\nHost: login.example:${server.localPort}\nAuthorization: Bearer token"))
        server.close()
    }
}
