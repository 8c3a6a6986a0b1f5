/*
 * type holds the server type string that DnsEndpoint.server writes.
 */
package app.zallenix.core

enum class DnsProtocol(val type: String) { UDP("udp"), TCP("tcp"), DoH("https"), DoT("tls") }
