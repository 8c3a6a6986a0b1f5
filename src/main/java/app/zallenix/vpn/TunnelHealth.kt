/*
 * Reports whether any endpoint is reachable through a local SOCKS proxy on the given port. Each
 * check tunnels TLS to the endpoint's host, sends a minimal HTTP/1.1 GET and compares the status
 * code with the expected one. Socket work runs on Dispatchers.IO, and any exception counts as
 * false.
 */
package app.zallenix.vpn

import app.zallenix.core.Diagnostics
import app.zallenix.core.ProbeEndpoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URI
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

object TunnelHealth {
    suspend fun check(
        port: Int,
        endpoints: List<ProbeEndpoint>,
        timeoutMs: Int = 5000,
    ): Boolean = withContext(Dispatchers.IO) {
        // Stops at the first endpoint that passes; an empty list gives false.
        endpoints.any { endpoint ->
            runCatching {
                val uri = URI(endpoint.url)
                require(uri.scheme == "https" && uri.host != null)
                val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port))
                Socket(proxy).use { raw ->
                    raw.soTimeout = timeoutMs
                    // An unresolved address lets the proxy resolve the host name; a URI without a
                    // port (-1) uses 443.
                    raw.connect(InetSocketAddress.createUnresolved(uri.host, uri.port.let { if (it == -1) 443 else it }), timeoutMs)
                    val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
                    // autoClose true makes closing tls also close raw.
                    val tls = factory.createSocket(raw, uri.host, uri.port.let { if (it == -1) 443 else it }, true) as SSLSocket
                    tls.use {
                        it.soTimeout = timeoutMs
                        val parameters = it.sslParameters
                        // "HTTPS" makes the handshake check that the certificate matches uri.host.
                        parameters.endpointIdentificationAlgorithm = "HTTPS"
                        it.sslParameters = parameters
                        it.startHandshake()
                        val path = uri.rawPath!!.ifEmpty { "/" } + (uri.rawQuery?.let { query -> "?$query" } ?: "")
                        val request = "GET $path HTTP/1.1\r\nHost: ${uri.host}\r\nConnection: close\r\n\r\n"
                        it.outputStream.write(request.toByteArray(Charsets.US_ASCII))
                        it.outputStream.flush()
                        val statusLine = BufferedReader(InputStreamReader(it.inputStream, Charsets.UTF_8)).readLine().orEmpty()
                        // "HTTP/1.1 204 No Content" gives 204; a missing or non-numeric second
                        // token gives null.
                        val status = statusLine.split(' ').getOrNull(1)?.toIntOrNull()
                        status == endpoint.expectedStatus
                    }
                }
            }.onFailure {
                // Only thrown errors, including a failed require, are recorded; a status mismatch
                // just yields false.
                Diagnostics.record(Diagnostics.Event.HEALTH_ENDPOINT_FAILED, code = Diagnostics.errorCode(it))
            }.getOrDefault(false)
        }
    }
}
