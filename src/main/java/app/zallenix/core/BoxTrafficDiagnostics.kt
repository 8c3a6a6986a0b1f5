/*
 * Turns sing-box log lines into numeric TRAFFIC_STAGE events, each code recorded through
 * Diagnostics.record at most once until reset(). Flow ids seen on the tun inbound are remembered,
 * and marked as UDP for packet connections, so that later outbound and error lines can be tied to
 * tun traffic. Both methods are synchronized on the object, and reset() clears the set of codes
 * already sent along with the flow sets.
 */
package app.zallenix.core

/** Sanitized traffic-stage diagnostics derived from sing-box log lines. */
object BoxTrafficDiagnostics {
    /**
     * Codes already recorded. seen.add returning false suppresses repeats.
     */
    private val seen = mutableSetOf<Int>()
    /**
     * Insertion order makes first() the oldest flow for eviction.
     */
    private val tunFlows = LinkedHashSet<String>()
    private val udpFlows = LinkedHashSet<String>()
    private val ansi = Regex("\\u001B\\[[;\\d]*m")
    /**
     * Takes the first bracketed number that is followed by whitespace or ']', so "[42 10ms]"
     * yields "42".
     */
    private val flow = Regex("\\[(\\d+)(?:\\s|])")

    @Synchronized fun reset() { seen.clear(); tunFlows.clear(); udpFlows.clear() }

    @Synchronized fun accept(raw: String?) {
        // A null line is treated as empty, and lowercasing makes every match below
        // case-insensitive.
        val line = ansi.replace(raw.orEmpty(), "").lowercase()
        val flowId = flow.find(line)?.groupValues?.getOrNull(1)
        if (line.contains("inbound/tun[tun]") && flowId != null) {
            tunFlows.add(flowId)
            if (line.contains("inbound packet connection")) udpFlows.add(flowId)
            // Caps the tracked flows at 128, dropping the oldest from both sets.
            while (tunFlows.size > 128) {
                val oldest = tunFlows.first()
                tunFlows.remove(oldest)
                udpFlows.remove(oldest)
            }
        }
        // The first matching branch wins, so a line yields at most one stage code. 4505 needs an
        // outbound line whose flow id was first seen on tun.
        val code = when {
            line.contains("inbound/tun[tun]") &&
                line.contains("inbound packet connection to") -> 4502
            line.contains("inbound/tun[tun]") &&
                line.contains("inbound connection to") -> 4501
            line.contains("dns") &&
                (line.contains("exchange failed") ||
                    line.contains("lookup failed") ||
                    line.contains("process dns packet")) -> 4504
            line.contains("dns") &&
                (line.contains("exchanged ") ||
                    line.contains("lookup succeed")) -> 4503
            (line.contains("outbound/socks[proxy]") ||
                line.contains("outbound/vless[proxy]") ||
                line.contains("outbound/vless[cascade]")) &&
                line.contains("outbound connection to") &&
                flowId != null && flowId in tunFlows -> 4505
            line.contains("error") &&
                (line.contains("router:") || line.contains("connection:")) -> 4506
            else -> null
        }
        if (code != null && seen.add(code)) Diagnostics.record(
            Diagnostics.Event.TRAFFIC_STAGE, code = code)

        // Only error lines mentioning router:, connection: or dns: are classified. dns: is
        // accepted here but not for 4506.
        if (!line.contains("error") ||
            !(line.contains("router:") || line.contains("connection:") || line.contains("dns:")))
            return
        // Substrings are checked in order, so "connection refused" on a socks line gives 4512, not
        // 4515.
        val reason = when {
            "rejected" in line -> 4510
            "network is unreachable" in line || "no route to host" in line -> 4511
            "connection refused" in line -> 4512
            "timeout" in line || "timed out" in line ||
                "deadline exceeded" in line -> 4513
            "connection reset" in line || "broken pipe" in line -> 4514
            "socks" in line -> 4515
            "no such host" in line || "name error" in line -> 4516
            "closed" in line || "canceled" in line -> 4517
            else -> 4519
        }
        if (seen.add(reason)) Diagnostics.record(
            Diagnostics.Event.TRAFFIC_STAGE, code = reason)
        if (flowId != null && flowId in tunFlows) {
            // Errors on a tracked tun flow also record whether it was UDP (4522) or not (4521).
            val transport = if (flowId in udpFlows) 4522 else 4521
            if (seen.add(transport)) Diagnostics.record(
                Diagnostics.Event.TRAFFIC_STAGE, code = transport)
        }
    }
}
