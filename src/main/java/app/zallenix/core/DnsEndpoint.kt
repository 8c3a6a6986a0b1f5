/*
 * Turns a configured DNS protocol and address into a JSON DNS server object. The address is parsed
 * as a URI, validated, and written out with a per-protocol default port. Non-IP hosts get a
 * bootstrap domain resolver, tunnelled servers get a proxy detour, and DoH and DoT get a TLS block
 * named after the host.
 */
package app.zallenix.core

import java.net.URI

import org.json.JSONObject

data class DnsEndpoint(val protocol: DnsProtocol, val address: String) {
    fun server(tag: String, tunnel: Boolean): JSONObject {
        val value = address.trim()
        val uri = try {
            URI(if (protocol == DnsProtocol.DoH) value else "dns://$value")
        } catch (e: Exception) {
            throw IllegalArgumentException("Некорректный адрес DNS")
        }
        require(uri.scheme == if (protocol == DnsProtocol.DoH) "https" else "dns") {
            "DoH требует HTTPS-адрес"
        }
        // URI keeps IPv6 brackets in host, so they are stripped. A null or blank host is rejected.
        val server = uri.host?.removePrefix("[")?.removeSuffix("]")
            ?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException(
                "Укажите DNS без логина, query и фрагмента"
            )
        require(uri.rawUserInfo == null && uri.rawFragment == null && uri.rawQuery == null) {
            "Укажите DNS без логина, query и фрагмента"
        }
        require(uri.port == -1 || uri.port in 1..65535) { "Порт DNS должен быть от 1 до 65535" }
        // Only DoH may carry a path. Any other protocol accepts just a host and an optional port.
        require(protocol == DnsProtocol.DoH || uri.rawPath.isNullOrEmpty()) {
            "Для DNS укажите только адрес и порт"
        }
        return JSONObject().put("type", protocol.type).put("tag", tag).put("server", server)
            .put(
                "server_port",
                uri.port.takeIf { it != -1 } ?: when (protocol) {
                    DnsProtocol.DoH -> 443
                    DnsProtocol.DoT -> 853
                    else -> 53
                }
            ).apply {
                if (!server.isIp()) put("domain_resolver", "bootstrap")
                if (tunnel) put("detour", "proxy")
                if (protocol == DnsProtocol.DoH || protocol == DnsProtocol.DoT) {
                    put("tls", JSONObject().put("enabled", true).put("server_name", server))
                }
                if (protocol == DnsProtocol.DoH) {
                    // An empty DoH path falls back to /dns-query.
                    put("path", uri.rawPath?.takeIf { it.isNotEmpty() } ?: "/dns-query")
                }
            }
    }

    fun json(): JSONObject =
        JSONObject().put("protocol", protocol.name).put("address", address.trim())
}
