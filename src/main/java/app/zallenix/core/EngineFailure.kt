/*
 * Builds a short diagnostic code from an exception. The prefix comes from the outermost
 * exception's type. It is followed by a token for each known phrase found in the messages of that
 * exception and up to five of its causes. If no phrase matches, "UNCLASSIFIED" is used.
 */
package app.zallenix.core

import java.io.IOException

object EngineFailure {
    fun describe(error: Throwable): String {
        // The messages of at most six throwables are lowercased and joined with spaces. A null
        // message adds an empty string.
        val raw = generateSequence(error) { it.cause }.take(6).joinToString(" ") {
            it.message.orEmpty()
        }.lowercase()
        // Phrases are matched by plain substring search, so one message can hit several entries.
        // Because linkedMapOf keeps insertion order, tokens appear in table order, not in the
        // order the phrases occur in the text.
        val reasons = linkedMapOf(
            "create service" to "CREATE_SERVICE",
            "initialize inbound" to "INIT_INBOUND",
            "initialize outbound" to "INIT_OUTBOUND",
            "initialize dns" to "INIT_DNS",
            "start inbound" to "START_INBOUND",
            "start outbound" to "START_OUTBOUND",
            "network monitor" to "NETWORK_MONITOR",
            "interface monitor" to "INTERFACE_MONITOR",
            "default interface" to "DEFAULT_INTERFACE",
            "update interfaces" to "INTERFACE_LIST",
            "permission denied" to "PERMISSION_DENIED",
            "operation not permitted" to "NOT_PERMITTED",
            "not prepared" to "VPN_NOT_PREPARED",
            "revoked" to "VPN_REVOKED",
            "unknown field" to "UNKNOWN_CONFIG_FIELD",
            "not found" to "NOT_FOUND",
            "unsupported" to "UNSUPPORTED",
            "not supported" to "UNSUPPORTED",
            "not included" to "FEATURE_NOT_BUILT",
            "gvisor" to "GVISOR",
            "invalid argument" to "INVALID_ARGUMENT",
            "invalid address" to "INVALID_ADDRESS",
            "address already in use" to "PORT_IN_USE",
            "bind:" to "BIND",
            "invalid port" to "INVALID_PORT",
            "certificate" to "CERTIFICATE",
            "circular" to "CIRCULAR_DEPENDENCY",
            "deprecated" to "DEPRECATED_CONFIG",
            "dns server" to "DNS_SERVER",
            "domain resolver" to "DOMAIN_RESOLVER",
            "domain_resolver" to "DOMAIN_RESOLVER",
            "protect" to "SOCKET_PROTECT",
            "configure tun" to "CONFIGURE_TUN",
            "open tun" to "OPEN_TUN",
            "create tun" to "CREATE_TUN",
            "route" to "ROUTE",
            "no such device" to "DEVICE_NOT_FOUND",
            "too many" to "RESOURCE_LIMIT",
            "nil pointer" to "NIL_POINTER",
            "timeout" to "TIMEOUT",
            "inbound/tun" to "TUN_INBOUND",
            "socks[health]" to "HEALTH_INBOUND"
        )
        // distinct collapses tokens that two phrases share, such as UNSUPPORTED and
        // DOMAIN_RESOLVER.
        val tokens = reasons.filterKeys { it in raw }.values.distinct()
        val kind = when (error) {
            is SecurityException -> "SECURITY"
            is IllegalArgumentException -> "ARGUMENT"
            is IllegalStateException -> "STATE"
            is IOException -> "IO"
            else -> "ENGINE"
        }
        // For example, an IOException with the message "bind: address already in use" yields
        // "IO_PORT_IN_USE_BIND". A RuntimeException whose message matches nothing yields
        // "ENGINE_UNCLASSIFIED".
        return (listOf(kind) + tokens.ifEmpty { listOf("UNCLASSIFIED") }).joinToString("_")
    }
}
