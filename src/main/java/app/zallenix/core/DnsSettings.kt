/*
 * Holds the remote and direct DNS endpoints plus a bootstrap IP, and converts them to and from a
 * JSON string. Both encode and decode call validate, so settings that fail its checks are neither
 * written out nor returned.
 */
package app.zallenix.core

import org.json.JSONObject
import java.net.InetAddress

data class DnsSettings(
    val remote: DnsEndpoint = DnsEndpoint(DnsProtocol.TCP, "1.1.1.1"),
    val direct: DnsEndpoint = DnsEndpoint(DnsProtocol.UDP, ""),
    val bootstrap: String = ""
) {
    fun validate() {
        // The bootstrap value is trimmed before the check. Only a bare IPv4 or IPv6 literal is
        // accepted.
        require(bootstrap.trim().isIp()) { "Bootstrap DNS: укажите IP-адрес без порта" }
        remote.server("remote", true)
        direct.server("direct-dns", false)
    }

    fun encode(): String {
        validate()
        return JSONObject()
            .put("remote", remote.json())
            .put("direct", direct.json())
            .put("bootstrap", bootstrap.trim())
            .toString()
    }

    companion object {
        /**
         * Bad JSON or a missing field makes JSONObject throw. An unknown protocol name makes
         * valueOf throw.
         */
        fun decode(raw: String): DnsSettings {
            val value = JSONObject(raw)
            return DnsSettings(
                remote = value.dnsEndpoint("remote"),
                direct = value.dnsEndpoint("direct"),
                bootstrap = value.getString("bootstrap")
            ).also { it.validate() }
        }

        private fun JSONObject.dnsEndpoint(field: String): DnsEndpoint {
            val item = getJSONObject(field)
            return DnsEndpoint(
                protocol = DnsProtocol.valueOf(item.getString("protocol")),
                address = item.getString("address")
            )
        }
    }
}

internal fun String.isIp(): Boolean {
    if (contains(':')) {
        return matches(Regex("[0-9a-fA-F:.]+")) && runCatching { InetAddress.getByName(this) }.isSuccess
    }
    val parts = split('.')
    return parts.size == 4 && parts.all { it.matches(Regex("\\d{1,3}")) && it.toInt() in 0..255 }
}
