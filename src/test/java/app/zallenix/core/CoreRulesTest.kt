package app.zallenix.core

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreRulesTest {
    private val probes = ProbeConfig(
        baseline = listOf(ProbeEndpoint("https://yandex/", 200), ProbeEndpoint("https://vk/", 200)),
        external = listOf(ProbeEndpoint("https://ipify/", 200), ProbeEndpoint("https://2ip/", 200)),
        disk = ProbeEndpoint("https://disk/", 200),
    )

    private fun decide(vararg up: String): Pair<Environment, List<String>> {
        val asked = mutableListOf<String>()
        val result = runBlocking {
            ProbeDecision.check(probes) { endpoint ->
                val host = endpoint.url.removePrefix("https://").trimEnd('/')
                asked += host
                host in up
            }
        }
        return result.environment to asked
    }

    @Test
    fun probeDecisionReachesEachEnvironmentAndStopsOnceDecided() {
        assertEquals(Environment.GENERAL_ACCESS to listOf("ipify"), decide("ipify", "yandex", "disk"))
        assertEquals(Environment.ALLOWLIST_LIKELY to listOf("ipify", "2ip", "yandex", "disk"), decide("yandex", "disk"))
        assertEquals(Environment.QWDTT_REQUIRED to listOf("ipify", "2ip", "yandex", "vk", "disk"), decide("vk"))
        assertEquals(Environment.NO_INTERNET to listOf("ipify", "2ip", "yandex", "vk"), decide("disk"))
        val offline = runBlocking { ProbeDecision.check(probes) { false } }
        assertEquals("Возможно, у вас нет интернета. Проверьте подключение к сети.", offline.explanation)
    }

    @Test
    fun subscriptionLinkAcceptsOnlyTheManagerAndAHexToken() {
        val url = "https%3A%2F%2Fsubscriptions.example%2Fapi%2Fv1%2Fdevice%2Fconfigurations"
        val token = "ab".repeat(32)
        assertEquals(
            "https://subscriptions.example/api/v1/device/configurations" to token,
            SubscriptionLink.parse("zallenix://subscription?url=$url&token=$token"),
        )
        for (link in listOf(
            "zallenix://subscription?url=https%3A%2F%2Fevil.example%2Fapi&token=$token",
            "zallenix://subscription?url=$url&token=${"AB".repeat(32)}",
            "zallenix://subscription?url=$url&token=${token.drop(1)}",
            "zallenix://auth?url=$url&token=$token",
        )) assertThrows(IllegalArgumentException::class.java) { SubscriptionLink.parse(link) }
    }

    @Test
    fun domainRulesTrimDotsConvertIdnAndRefuseBadNames() {
        assertEquals(listOf("example.com", "xn--d1acufc.xn--p1ai"), DomainRules.normalize("*.Example.COM.\nдомен.рф\nexample.com"))
        assertTrue(DomainRules.isDirect("www.example.com.", listOf("example.com")))
        assertTrue(DomainRules.isDirect("почта.домен.рф", listOf("xn--d1acufc.xn--p1ai")))
        assertFalse(DomainRules.isDirect("badexample.com", listOf("example.com")))
        for (bad in listOf("localhost", "https://example.com", "a..com", "user@example.com")) {
            assertThrows(Exception::class.java) { DomainRules.normalize(bad) }
        }
    }

    @Test
    fun bootstrapMustBeAnIpAddress() {
        val remote = DnsEndpoint(DnsProtocol.DoH, "https://dns.example/dns-query")
        val direct = DnsEndpoint(DnsProtocol.UDP, "192.0.2.53")
        for (ip in listOf("192.0.2.1", "2001:db8::1", "::ffff:192.0.2.1")) DnsSettings(remote, direct, ip).validate()
        for (bad in listOf("dns.example", "192.0.2.256", "192.0.2", "192.0.2.1:53", "2001:db8::g")) {
            assertThrows(IllegalArgumentException::class.java) { DnsSettings(remote, direct, bad).validate() }
        }
    }

    @Test
    fun engineFailureNamesTheKindAndTheReasons() {
        val cause = IllegalStateException("start inbound/tun[tun]: open tun: permission denied")
        assertEquals("ENGINE_START_INBOUND_PERMISSION_DENIED_OPEN_TUN_TUN_INBOUND", EngineFailure.describe(RuntimeException("start service", cause)))
        assertEquals("IO_UNCLASSIFIED", EngineFailure.describe(java.io.IOException("broken")))
    }
}
