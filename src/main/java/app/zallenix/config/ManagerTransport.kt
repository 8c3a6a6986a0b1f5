/*
 * Sends one authenticated JSON POST over TLS and returns the response body as UTF-8 text. post
 * opens a direct or SOCKS socket, wraps it in TLS with hostname checking, writes the request, then
 * parses status, headers and body through readLine and readBody. Chunked, length-delimited and
 * read-to-close bodies share a 4,000,000-byte cap; a non-200 status, early end of stream or
 * oversize input throws.
 */
package app.zallenix.config

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URI
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

object ManagerTransport {
    // Sends a raw HTTP/1.1 POST over TLS, optionally through a local SOCKS tunnel that resolves the host itself.
    fun post(uri: URI, token: String, body: ByteArray, tunnelPort: Int?): String {
        val port = if (uri.port == -1) 443 else uri.port
        val socket = if (tunnelPort == null) Socket() else Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", tunnelPort)))
        socket.use {
        socket.soTimeout = 10_000
        // An unresolved address lets the SOCKS proxy do the name lookup; the direct path resolves
        // locally.
        val endpoint = if (tunnelPort == null) InetSocketAddress(uri.host, port) else InetSocketAddress.createUnresolved(uri.host, port)
        socket.connect(endpoint, 7_000)
        // Passing true makes closing tls also close the underlying socket.
        val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(socket, uri.host, port, true) as SSLSocket
        tls.use {
        tls.soTimeout = 10_000
        // Enables hostname verification against the certificate.
        tls.sslParameters = tls.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
        tls.startHandshake()
        // A CR or LF in the token could inject extra header lines.
        require(!token.any { it == '\r' || it == '\n' })
        val hostHeader = if (uri.port == -1) uri.host else "${uri.host}:$port"
        val request = "POST ${uri.rawPath} HTTP/1.1\r\nHost: $hostHeader\r\nAuthorization: Bearer $token\r\nContent-Type: application/json\r\nAccept: application/json\r\nAccept-Encoding: identity\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n"
        tls.outputStream.write(request.toByteArray(Charsets.US_ASCII))
        tls.outputStream.write(body)
        tls.outputStream.flush()
        val input = BufferedInputStream(tls.inputStream)
        // "HTTP/1.1 200 OK" splits to "200" at index 1.
        val status = readLine(input).split(' ').getOrNull(1)
        if (status != "200") throw IllegalArgumentException("Управляющий сервер временно недоступен")
        var read = 0
        val headers = buildMap {
            while (true) {
                val line = readLine(input); if (line.isEmpty()) break
                read += line.length; require(read < 32_768)
                // Names are lowercased for lookup; a repeated header keeps its last value.
                put(line.substringBefore(':').lowercase(), line.substringAfter(':').trim())
            }
        }
        val output = ByteArrayOutputStream()
        if (headers["transfer-encoding"]?.lowercase() == "chunked") while (true) {
            // Chunk extensions after ';' are dropped, e.g. "1a;x" gives 26.
            val size = readLine(input).substringBefore(';').trim().toInt(16); if (size == 0) break
            readBody(output, input, size); require(readLine(input).isEmpty())
        } else if (!headers.containsKey("content-length")) while (true) {
            // Without a length, the body runs until the server closes, which Connection: close
            // requests.
            val byte = input.read(); if (byte == -1) break; require(output.size() < 4_000_000); output.write(byte)
        } else readBody(output, input, headers.getValue("content-length").toInt())
        return output.toString(Charsets.UTF_8.name())
        }
        }
    }
    private fun readLine(input: BufferedInputStream): String {
        val bytes = ByteArrayOutputStream()
        while (true) { val value = input.read(); require(value != -1) { "Неполный ответ сервера" }
            if (value == '\n'.code) return bytes.toString(Charsets.US_ASCII.name())
            require(bytes.size() < 8_192); if (value != '\r'.code) bytes.write(value) }
    }
    private fun readBody(output: ByteArrayOutputStream, input: BufferedInputStream, count: Int) {
        // Widening to Long keeps the sum from overflowing Int.
        require(count >= 0 && output.size() + count.toLong() <= 4_000_000)
        val buffer = ByteArray(8_192); var remaining = count
        while (remaining > 0) { val read = input.read(buffer, 0, minOf(remaining, buffer.size)); require(read > 0)
            output.write(buffer, 0, read); remaining -= read }
    }
}
