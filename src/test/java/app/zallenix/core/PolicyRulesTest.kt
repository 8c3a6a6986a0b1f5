package app.zallenix.core

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PolicyRulesTest {
    private fun probe(host: String) = JSONObject().put("url", "https://$host/").put("expectedStatus", 200)

    private fun policy() = JSONObject()
        .put("schemaVersion", 1)
        .put("directDomains", JSONArray(listOf("gosuslugi.ru")))
        .put("regionalSuffixes", JSONArray(listOf("ru")))
        .put("cascade", JSONObject().put("host", "cascade.example").put("port", 443).put("uuid", "6f1c1a6e-6c0e-4a39-9d7e-1d6b1f0d2a10"))
        .put("dns", JSONObject(DnsSettings(DnsEndpoint(DnsProtocol.DoH, "https://dns.example"), DnsEndpoint(DnsProtocol.UDP, "192.0.2.53"), "192.0.2.53").encode()))
        .put("regionalDns", JSONObject().put("protocol", "DoT").put("address", "dot.example"))
        .put("probes", JSONObject()
            .put("baseline", JSONArray(listOf(probe("yandex"), probe("vk"))))
            .put("external", JSONArray(listOf(probe("ipify"), probe("2ip"))))
            .put("disk", probe("disk")))
        .put("allowedModes", JSONArray(listOf("VLESS", "OPENFLUX", "QWDTT")))
        .put("modeOrder", JSONObject()
            .put("GENERAL_ACCESS", JSONArray(listOf("VLESS", "SOCKS5")))
            .put("ALLOWLIST_LIKELY", JSONArray(listOf("OPENFLUX", "QWDTT")))
            .put("QWDTT_REQUIRED", JSONArray(listOf("QWDTT"))))
        .put("allowLocalRules", false).put("pollSeconds", 600).put("healthSeconds", 30).put("mtu", 1400)
        .put("release", JSONObject().put("version", "1.0.0").put("url", "https://downloads.example/app.apk"))

    private fun profile(id: String, mode: Mode, group: String = "g", source: String = "", options: String = "{}") =
        ServerProfile(id, id, "$id.example", 443, mode, source, group, options)

    @Test
    fun runtimePolicyParsesAndRefusesEachBrokenRule() {
        val parsed = RuntimePolicy.parse(policy())
        assertEquals(listOf("ru"), parsed.regionalSuffixes)
        assertEquals("https://ipify/", parsed.probes.external.first().url)
        val refusals = listOf<(JSONObject) -> Unit>(
            { it.put("schemaVersion", 2) },
            { it.getJSONObject("regionalDns").put("protocol", "UDP").put("address", "192.0.2.53") },
            { it.getJSONArray("allowedModes").put("AUTO") },
            { it.getJSONObject("modeOrder").getJSONArray("QWDTT_REQUIRED").put("AUTO") },
            { it.getJSONObject("probes").getJSONArray("external").put(0, probe("ipify").put("url", "http://ipify/")) },
            { it.getJSONObject("probes").put("disk", probe("disk").put("expectedStatus", 204)) },
            { it.put("pollSeconds", 29) },
            { it.put("healthSeconds", 301) },
            { it.put("mtu", 1501) },
        )
        for (breakRule in refusals) assertThrows(Exception::class.java) { RuntimePolicy.parse(policy().also(breakRule)) }
    }

    @Test
    fun candidatesAndProfilesFollowTheOrderAndAllowedModes() {
        val parsed = RuntimePolicy.parse(policy())
        assertEquals(listOf(Mode.VLESS), parsed.candidates(Mode.AUTO, Environment.GENERAL_ACCESS))
        assertEquals(emptyList<Mode>(), parsed.candidates(Mode.SOCKS5, Environment.UNKNOWN))
        assertEquals(emptyList<Mode>(), parsed.candidates(Mode.AUTO, Environment.NO_INTERNET))
        val all = listOf(profile("a", Mode.VLESS), profile("b", Mode.VLESS), profile("c", Mode.OPENFLUX), profile("d", Mode.VLESS, "other"))
        assertEquals(listOf("b", "a"), parsed.profiles(all[1], all, Mode.AUTO, Environment.GENERAL_ACCESS).map { it.id })
        assertEquals(listOf("c"), parsed.profiles(all[1], all, Mode.AUTO, Environment.ALLOWLIST_LIKELY).map { it.id })
    }

    @Test
    fun mailruOpenFluxGoesAheadOfQwdttWhereQwdttIsRequired() {
        val all = listOf(
            profile("q", Mode.QWDTT),
            profile("y", Mode.OPENFLUX, options = """{"transport":"yandex"}"""),
            profile("m", Mode.OPENFLUX, options = """{"transport":"mailru"}"""),
        )
        assertEquals(listOf("m", "q"), ModePolicy.profiles(all[0], all, Mode.AUTO, Environment.QWDTT_REQUIRED).map { it.id })
        assertEquals(listOf("y", "m", "q"), ModePolicy.profiles(all[0], all, Mode.AUTO, Environment.ALLOWLIST_LIKELY).map { it.id })
    }

    @Test
    fun vlessLinksBecomeOutboundsOrAreRefused() {
        fun vless(query: String) = BoxConfig.outbound(profile("v", Mode.VLESS, source = "vless://6f1c1a6e@v.example:443?$query"))
        val reality = vless("security=reality&pbk=key&sni=www.example.com").getJSONObject("tls")
        assertEquals("chrome", reality.getJSONObject("utls").getString("fingerprint"))
        assertEquals("key", reality.getJSONObject("reality").getString("public_key"))
        assertEquals("www.example.com", reality.getString("server_name"))
        val ws = vless("security=tls&type=ws&path=%2Fws&host=cdn.example").getJSONObject("transport")
        assertEquals(listOf("ws", "/ws", "cdn.example"), listOf(ws.getString("type"), ws.getString("path"), ws.getJSONObject("headers").getString("Host")))
        assertEquals("svc", vless("type=grpc&serviceName=svc").getJSONObject("transport").getString("service_name"))
        for (refused in listOf("security=reality", "unknown=1", "flow=xtls-rprx-vision", "type=quic")) {
            assertThrows(IllegalArgumentException::class.java) { vless(refused) }
        }
    }

    @Test
    fun socksAndLocalTransportOutbounds() {
        val socks = BoxConfig.outbound(profile("s", Mode.SOCKS5, source = "socks5://user:p%40ss@s.example:1080"))
        assertEquals(listOf("user", "p@ss"), listOf(socks.getString("username"), socks.getString("password")))
        assertThrows(IllegalArgumentException::class.java) {
            BoxConfig.outbound(profile("s", Mode.SOCKS5, source = "socks5://s.example:1080?udp=1"))
        }
        assertThrows(IllegalArgumentException::class.java) { BoxConfig.outbound(profile("q", Mode.QWDTT)) }
        assertEquals(2080, BoxConfig.outbound(profile("q", Mode.QWDTT), 2080).getInt("server_port"))
    }

    @Test
    fun tcpOnlyModesRejectIpv6AndRegionalUdpInOrder() {
        val parsed = RuntimePolicy.parse(policy())
        fun build(profile: ServerProfile, port: Int?) = JSONObject(BoxConfig.build(profile, listOf("bank.example"), 9000, port, parsed.dns, parsed))
        fun actions(config: JSONObject) = config.getJSONObject("route").getJSONArray("rules").let { rules ->
            (0 until rules.length()).map { rules.getJSONObject(it).run { getString("action") + optString("outbound") + optString("network") + optString("ip_version") } }
        }
        val native = build(profile("o", Mode.OPENFLUX), 2080)
        assertEquals(listOf("routecascade", "sniff", "hijack-dns", "routedirect", "reject6", "rejectudp", "routeproxy"), actions(native))
        assertEquals("ipv4_only", native.getJSONObject("dns").getString("strategy"))
        val vless = build(profile("v", Mode.VLESS, source = "vless://6f1c1a6e@v.example:443"), null)
        assertEquals(listOf("routecascade", "sniff", "hijack-dns", "routedirect", "routeproxy"), actions(vless))
        assertEquals("prefer_ipv4", vless.getJSONObject("dns").getString("strategy"))
    }

    @Test
    fun dnsEndpointsGetPortsPathsResolversAndTls() {
        fun server(protocol: DnsProtocol, address: String) = DnsEndpoint(protocol, address).server("t", false)
        assertEquals(53, server(DnsProtocol.UDP, "192.0.2.1").getInt("server_port"))
        assertEquals(853, server(DnsProtocol.DoT, "dot.example").getInt("server_port"))
        val doh = server(DnsProtocol.DoH, "https://doh.example")
        assertEquals(listOf("443", "/dns-query", "bootstrap", "doh.example"),
            listOf(doh.getInt("server_port").toString(), doh.getString("path"), doh.getString("domain_resolver"), doh.getJSONObject("tls").getString("server_name")))
        val ipv6 = server(DnsProtocol.TCP, "[2001:db8::1]:5353")
        assertEquals(listOf("2001:db8::1", "5353"), listOf(ipv6.getString("server"), ipv6.getInt("server_port").toString()))
        assertFalse(ipv6.has("domain_resolver") || ipv6.has("tls"))
        assertEquals("proxy", DnsEndpoint(DnsProtocol.UDP, "192.0.2.1").server("t", true).getString("detour"))
        for ((protocol, address) in listOf(
            DnsProtocol.DoH to "https://doh.example/dns-query?x=1", DnsProtocol.UDP to "user@192.0.2.1",
            DnsProtocol.UDP to "192.0.2.1:70000", DnsProtocol.TCP to "192.0.2.1/dns", DnsProtocol.DoH to "http://doh.example",
        )) assertThrows(IllegalArgumentException::class.java) { server(protocol, address) }
    }

    @Test
    fun whitelistAndMailruLinks() {
        assertEquals(listOf("example.com", "ya.ru"), DirectWhitelist.parse("# list\nDOMAIN-SUFFIX,Example.com\n\nDOMAIN-SUFFIX,ya.ru"))
        for (bad in listOf("DOMAIN,example.com", "DOMAIN-SUFFIX,example.com,extra")) {
            assertThrows(IllegalArgumentException::class.java) { DirectWhitelist.parse(bad) }
        }
        fun imported(url: String, key: String): ServerProfile {
            val data = java.util.Base64.getUrlDecoder().decode(MailruLink.link(url, key).substringAfter("data="))
            return MailruLink.parse(JSONObject(String(data)), "link")
        }
        val profile = imported("https://cloud.mail.ru/public/abc/def", "sixteen-byte-key")
        assertEquals(Mode.OPENFLUX, profile.mode)
        val client = JSONObject(MailruLink.clientConfig(JSONObject(profile.options), "192.0.2.53"))
        assertEquals(listOf("https://cloud.mail.ru/public/abc/def", "sixteen-byte-key", "192.0.2.53"),
            listOf(client.getString("url"), client.getString("encryption_key"), client.getString("bootstrap_dns")))
        assertThrows(IllegalArgumentException::class.java) { imported("https://example.com/public/abc/def", "sixteen-byte-key") }
        assertThrows(IllegalArgumentException::class.java) { imported("https://cloud.mail.ru/public/abc/def", "short") }
    }

    @Test
    fun offlineLeaseTrustsNeitherClockAlone() {
        assertTrue(OfflineLease.allowed(1_000, 4_600, 1_000, 1_100, 100))
        assertTrue(OfflineLease.allowed(1_000, 4_600, 1_000, 1_100, null))
        assertFalse(OfflineLease.allowed(1_000, 1_000 + 86_401, 1_000, 1_100, 100))
        assertFalse(OfflineLease.allowed(1_000, 4_600, 1_000, 699, 100))
        assertFalse(OfflineLease.allowed(1_000, 4_600, 1_000, 1_100, 4_000))
    }
}
