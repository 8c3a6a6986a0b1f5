/*
 * Turns a ServerProfile into a sing-box client configuration serialized as a JSON string.
 * outbound() builds the outbound tagged "proxy" from the profile's mode and source URI, and
 * build() wraps it with DNS servers, a tun inbound, a loopback health inbound, a direct outbound
 * and a "cascade" VLESS outbound that detours through "proxy". OPENFLUX and QWDTT profiles must be
 * given a localPort, because their proxy is a local SOCKS5 endpoint. tcpOnlyProxy() is what
 * switches build() into IPv4-only DNS and adds the IPv6 and UDP reject rules.
 */
package app.zallenix.core

import java.net.URI
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

/** Builds the sing-box client configuration. */
object BoxConfig {
    fun outbound(profile: ServerProfile, localPort: Int? = null): JSONObject {
        if (profile.mode == Mode.OPENFLUX || profile.mode == Mode.QWDTT) {
            require(localPort != null)
            return JSONObject()
                .put("type", "socks").put("tag", "proxy")
                .put("server", "127.0.0.1")
                .put("server_port", localPort)
                .put("version", "5")
        }
        val uri = URI(profile.source)
        // Each '&' part splits at its first '='; a part without '=' gets an empty value, and a
        // repeated key keeps its last value. For example "sni=a.com&fp" gives {sni=a.com, fp=""}.
        val q = uri.rawQuery?.split('&')?.associate {
            decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
        } ?: emptyMap()
        // "bootstrap" is the plain UDP DNS server that build() declares, so the proxy host is
        // resolved without going through any proxy.
        val out = JSONObject().put("tag", "proxy").put("server", profile.host)
            .put("server_port", profile.port).put("domain_resolver", "bootstrap")
        if (profile.mode == Mode.SOCKS5) {
            // SOCKS5 takes only optional credentials from the user info "user:pass". Without ':'
            // the password is empty.
            require(q.isEmpty()) { "Параметры SOCKS5 в query не поддерживаются" }
            out.put("type", "socks").put("version", "5")
            uri.rawUserInfo?.let {
                out.put("username", decode(it.substringBefore(':')))
                    .put("password", decode(it.substringAfter(':', "")))
            }
            return out
        }
        // Any mode not handled above, other than VLESS, fails here.
        require(profile.mode == Mode.VLESS)
        val supported = setOf(
            "security", "type", "sni", "peer", "fp", "pbk", "sid", "flow",
            "encryption", "path", "host", "serviceName", "alpn",
        )
        require(q.keys.none { it !in supported }) {
            "VLESS: неподдерживаемые параметры ${(q.keys - supported).joinToString()}"
        }
        // Missing, empty and "none" are the only accepted encryption values.
        require(q["encryption"].isNullOrEmpty() || q["encryption"] == "none") {
            "VLESS encryption должен быть none"
        }
        // URI.userInfo is already percent-decoded, so the UUID is used as given.
        out.put("type", "vless").put("uuid", uri.userInfo)
        q["flow"]?.takeIf { it.isNotEmpty() }?.let {
            // An empty flow is skipped, and xtls-rprx-vision is the only flow accepted. It must be
            // set before the security check below, which reads out.has("flow").
            require(it == "xtls-rprx-vision") { "Неподдерживаемый VLESS flow" }
            out.put("flow", it)
        }
        when (val security = q["security"] ?: "none") {
            "none" -> require(!out.has("flow")) { "Vision требует TLS или REALITY" }
            "tls", "reality" -> {
                val tls = JSONObject().put("enabled", true)
                    .put("server_name", q["sni"] ?: q["peer"] ?: profile.host)
                // Splits a comma list, so "h2,http/1.1" becomes ["h2","http/1.1"].
                q["alpn"]?.let { tls.put("alpn", JSONArray(it.split(','))) }
                q["fp"]?.let {
                    tls.put("utls", JSONObject().put("enabled", true).put("fingerprint", it))
                }
                if (security == "reality") {
                    // REALITY needs a non-blank pbk. A missing sid becomes an empty short_id, and
                    // uTLS is forced to "chrome" when no fp was given.
                    require(!q["pbk"].isNullOrBlank()) { "REALITY: отсутствует публичный ключ pbk" }
                    tls.put("reality", JSONObject().put("enabled", true).put("public_key", q["pbk"])
                        .put("short_id", q["sid"] ?: ""))
                    if (!tls.has("utls")) {
                        tls.put("utls", JSONObject().put("enabled", true).put("fingerprint", "chrome"))
                    }
                }
                out.put("tls", tls)
            }
            else -> throw IllegalArgumentException("Неподдерживаемый VLESS security: $security")
        }
        // A missing type means plain tcp, which adds no transport. ws defaults its path to "/" and
        // sends a Host header only when host is set; grpc defaults service_name to "".
        when (val type = q["type"] ?: "tcp") {
            "tcp" -> Unit
            "ws" -> out.put("transport", JSONObject().put("type", "ws").put("path", q["path"] ?: "/")
                .apply { q["host"]?.let { put("headers", JSONObject().put("Host", it)) } })
            "grpc" -> out.put("transport", JSONObject().put("type", "grpc")
                .put("service_name", q["serviceName"] ?: ""))
            else -> throw IllegalArgumentException("Неподдерживаемый VLESS transport: $type")
        }
        return out
    }
    fun build(profile: ServerProfile, domains: List<String>, healthPort: Int, localPort: Int? = null,
              dns: DnsSettings, policy: RuntimePolicy): String {
        // Validation runs before anything is built, so invalid DNS settings stop the build before
        // the outbound is parsed.
        dns.validate()
        val proxy = outbound(profile, localPort)
        // sing-box evaluates route rules in order. Health traffic is matched first, and sniffing
        // comes before the domain rules so that they can match sniffed names.
        val routeRules = JSONArray()
            // Health-check inbound traffic always goes through the cascade.
            .put(JSONObject().put("inbound", JSONArray(listOf("health")))
                .put("action", "route").put("outbound", "cascade"))
            .put(JSONObject().put("action", "sniff"))
            .put(JSONObject().put("protocol", "dns").put("action", "hijack-dns"))
        // Excluded domains are routed directly by domain suffix.
        if (domains.isNotEmpty()) routeRules.put(JSONObject()
            .put("domain_suffix", JSONArray(domains)).put("action", "route")
            .put("outbound", "direct"))
        // TCP-only proxies reject IPv6 traffic.
        if (tcpOnlyProxy(profile)) {
            // Both TCP-only reject rules come before the regional proxy rule, so they take
            // precedence over it.
            routeRules.put(JSONObject().put("ip_version", 6)
                .put("action", "reject").put("no_drop", true))
        }
        // TCP-only proxies reject UDP to the regional domains instead of routing it.
        if (tcpOnlyProxy(profile)) routeRules.put(JSONObject().put("network", "udp")
            .put("domain_suffix", JSONArray(policy.regionalSuffixes))
            .put("action", "reject").put("no_drop", true))
        // Regional suffixes go straight to "proxy", skipping the cascade. Everything else falls to
        // the final "cascade" route, which itself detours through "proxy".
        routeRules.put(JSONObject().put("domain_suffix", JSONArray(policy.regionalSuffixes))
            .put("action", "route").put("outbound", "proxy"))

        // Excluded domains resolve through direct-dns and regional suffixes through regional-dns.
        // All other names fall to "remote", which is sent through the cascade.
        val dnsRules = JSONArray()
        if (domains.isNotEmpty()) dnsRules.put(JSONObject()
            .put("domain_suffix", JSONArray(domains)).put("server", "direct-dns"))
        dnsRules.put(JSONObject().put("domain_suffix", JSONArray(policy.regionalSuffixes))
            .put("server", "regional-dns"))
        return JSONObject()
            .put("log", JSONObject().put("disabled", false).put("level", "info").put("timestamp", false))
            .put("dns", JSONObject().apply {
                put("servers", JSONArray()
                    // Plain UDP bootstrap resolver.
                    .put(JSONObject().put("type", "udp").put("tag", "bootstrap")
                        .put("server", dns.bootstrap.trim()))
                    .put(dns.remote.server("remote", true).put("detour", "cascade"))
                    .put(dns.direct.server("direct-dns", false))
                    .put(policy.regionalDns.server("regional-dns", true)))
                put("rules", dnsRules); put("final", "remote")
                // TCP-only proxies resolve IPv4 addresses only, matching the IPv6 reject rule
                // above.
                put("strategy", if (tcpOnlyProxy(profile)) "ipv4_only" else "prefer_ipv4")
                put("reverse_mapping", true)
            })
            .put("inbounds", JSONArray()
                .put(JSONObject().put("type", "tun").put("tag", "tun")
                    .put("address", JSONArray(listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126")))
                    .put("mtu", policy.mtu).put("auto_route", true).put("stack", "gvisor"))
                .put(JSONObject().put("type", "socks").put("tag", "health").put("listen", "127.0.0.1")
                    .put("listen_port", healthPort)))
            .put("outbounds", JSONArray().put(proxy)
                .put(JSONObject().put("type", "direct").put("tag", "direct").put("domain_resolver", "direct-dns"))
                .put(JSONObject().put("type", "vless").put("tag", "cascade")
                    .put("server", policy.cascadeHost).put("server_port", policy.cascadePort)
                    .put("uuid", policy.cascadeUuid).put("detour", "proxy")))
            .put("route", JSONObject().put("rules", routeRules).put("final", "cascade")
                .put("auto_detect_interface", true).put("default_domain_resolver", "bootstrap"))
            .toString()
    }

    // Modes whose proxy is reached through the local SOCKS5 port.
    fun tcpOnlyProxy(profile: ServerProfile) = profile.mode == Mode.OPENFLUX ||
        profile.mode == Mode.QWDTT

    // Keeps '+' literal instead of decoding it as a space.
    private fun decode(value: String) = URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")
}
