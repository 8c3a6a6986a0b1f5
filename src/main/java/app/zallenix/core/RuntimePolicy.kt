/*
 * Turns a JSON policy object into an immutable RuntimePolicy, then answers which connection modes
 * and server profiles to try. parse checks each field in turn and throws on the first one that is
 * missing, malformed or out of range, so a returned policy has passed every check. candidates and
 * profiles only read the parsed values: profiles builds its list from the output of candidates.
 */
package app.zallenix.core

import java.net.URI
import java.util.UUID
import org.json.JSONObject

data class RuntimePolicy(
    val directDomains: List<String>,
    val regionalSuffixes: List<String>,
    val cascadeHost: String,
    val cascadePort: Int,
    val cascadeUuid: String,
    val dns: DnsSettings,
    val regionalDns: DnsEndpoint,
    val probes: ProbeConfig,
    val orders: Map<Environment, List<Mode>>,
    val allowedModes: Set<Mode>,
    val allowLocalRules: Boolean,
    val pollSeconds: Int,
    val healthSeconds: Int,
    val mtu: Int,
    val releaseVersion: String,
    val releaseUrl: String
) {
    /**
     * With AUTO this uses the environment's configured order, otherwise just the requested mode;
     * both are then filtered by allowedModes, so a disallowed explicit mode or an environment
     * missing from orders gives an empty list.
     */
    fun candidates(mode: Mode, environment: Environment): List<Mode> {
        val base = if (mode == Mode.AUTO) orders[environment].orEmpty() else listOf(mode)
        return base.filter(allowedModes::contains)
    }

    fun profiles(
        selected: ServerProfile,
        all: List<ServerProfile>,
        mode: Mode,
        environment: Environment
    ): List<ServerProfile> {
        // sortedBy is stable, so the selected profile moves to the front and the rest of its group
        // keep their order from all.
        val sameGroup = all.filter { it.groupId == selected.groupId }.sortedBy { if (it.id == selected.id) 0 else 1 }
        // Output is ordered by candidate mode first. With candidates M1, M2 and group profiles
        // s(M2), x(M1), y(M2), where s is selected, the result is x, s, y, so the selected profile
        // leads only within its own mode.
        return candidates(mode, environment).flatMap { candidate -> sameGroup.filter { it.mode == candidate } }
    }

    companion object {
        fun parse(p: JSONObject): RuntimePolicy {
            require(p.getInt("schemaVersion") == 1) { "Обновите приложение: неизвестная версия политики" }
            // Up to 20,000 entries; parse fails if normalizing the joined list yields a different
            // number of domains than were supplied.
            val domains = parseStrings(p, "directDomains", 20_000)
                .let { raw -> DomainRules.normalize(raw.joinToString("\n")).also { require(it.size == raw.size) } }
            // Each suffix is normalized as a host under a "probe." label, single() demands exactly
            // one result, and the label is then stripped again.
            val suffixes = parseStrings(p, "regionalSuffixes", 100).also { require(it.isNotEmpty()) }
                .map { DomainRules.normalize("probe.$it").single().removePrefix("probe.") }
            val cascade = p.getJSONObject("cascade")
            val cascadeHost = cascade.getString("host")
            // Reuses the DNS endpoint address validation for the cascade host.
            DnsEndpoint(DnsProtocol.TCP, cascadeHost).server("cascade", false)
            val cascadePort = cascade.getInt("port")
            require(cascadePort in 1..65535)
            val cascadeUuid = cascade.getString("uuid")
            // Called only to reject a malformed UUID; the result is discarded.
            UUID.fromString(cascadeUuid)
            // Re-serialized so DnsSettings.decode performs its own validation.
            val dns = DnsSettings.decode(p.getJSONObject("dns").toString())
            val regional = p.getJSONObject("regionalDns")
            val regionalDns = DnsEndpoint(DnsProtocol.valueOf(regional.getString("protocol")), regional.getString("address"))
            require(regionalDns.protocol != DnsProtocol.UDP)
            // Regional DNS must not use UDP and its address goes through the same server check as
            // the cascade host.
            regionalDns.server("regional-dns", true)
            val probeJson = p.getJSONObject("probes")
            val allowed = parseStrings(p, "allowedModes", 4).map(Mode::valueOf).toSet()
            // AUTO only selects an order, so it cannot be an allowed concrete mode.
            require(allowed.isNotEmpty() && Mode.AUTO !in allowed)
            val modeOrder = p.getJSONObject("modeOrder")
            // Only these three environments get an order: 1 to 4 distinct non-AUTO modes each.
            // Modes outside allowedModes may appear here; candidates filters them out later.
            val orders = listOf(
                Environment.GENERAL_ACCESS,
                Environment.ALLOWLIST_LIKELY,
                Environment.QWDTT_REQUIRED
            ).associateWith { environment ->
                val array = modeOrder.getJSONArray(environment.name)
                require(array.length() in 1..4)
                val modes = (0 until array.length()).map { Mode.valueOf(array.getString(it)) }
                require(Mode.AUTO !in modes && modes.distinct().size == modes.size)
                modes
            }
            val release = p.getJSONObject("release")
            val releaseUrl = release.getString("url")
            val uri = URI(releaseUrl)
            require(
                uri.scheme == "https" &&
                    !uri.host.isNullOrBlank() &&
                    uri.userInfo == null &&
                    uri.fragment == null
            )
            val releaseVersion = release.getString("version")
            // Exactly three dot-separated numbers, such as 1.4.12; any suffix fails.
            require(releaseVersion.matches(Regex("""\d+\.\d+\.\d+""")))
            val probes = ProbeConfig(
                parseEndpoints(probeJson, "baseline"),
                parseEndpoints(probeJson, "external"),
                parseEndpoint(probeJson.getJSONObject("disk"))
            )
            // Bounds: poll 30 to 3600 seconds, health 10 to 300 seconds, MTU 1280 to 1500.
            return RuntimePolicy(
                directDomains = domains, regionalSuffixes = suffixes,
                cascadeHost = cascadeHost, cascadePort = cascadePort, cascadeUuid = cascadeUuid,
                dns = dns, regionalDns = regionalDns, probes = probes, orders = orders,
                allowedModes = allowed, allowLocalRules = p.getBoolean("allowLocalRules"),
                pollSeconds = p.getInt("pollSeconds").also { require(it in 30..3600) },
                healthSeconds = p.getInt("healthSeconds").also { require(it in 10..300) },
                mtu = p.getInt("mtu").also { require(it in 1280..1500) },
                releaseVersion = releaseVersion, releaseUrl = releaseUrl
            )
        }

        private fun parseStrings(p: JSONObject, name: String, max: Int): List<String> =
            p.getJSONArray(name).run {
                // The length cap is checked before any element is read.
                require(length() <= max)
                (0 until length()).map(::getString)
            }

        private fun parseEndpoint(item: JSONObject): ProbeEndpoint {
            val url = item.getString("url")
            val uri = URI(url)
            require(
                url.length <= 1024 &&
                    uri.scheme == "https" &&
                    !uri.host.isNullOrBlank() &&
                    uri.userInfo == null &&
                    uri.fragment == null &&
                    (uri.port == -1 || uri.port in 1..65535)
            )
            // Only 200 is accepted, so the stored status is always 200.
            require(item.getInt("expectedStatus") == 200)
            return ProbeEndpoint(url, 200)
        }

        /**
         * Each probe list must hold exactly two endpoints.
         */
        private fun parseEndpoints(probes: JSONObject, key: String): List<ProbeEndpoint> =
            probes.getJSONArray(key).also { require(it.length() == 2) }.run { (0 until length()).map { parseEndpoint(getJSONObject(it)) } }
    }
}
