/*
 * Immutable snapshot of the tunnel's state; the defaults describe a disconnected, idle tunnel with
 * zero traffic counters.
 */
package app.zallenix.vpn

data class VpnStatus(
    val connected: Boolean = false,
    val busy: Boolean = false,
    val message: String = "Защита выключена",
    val detail: String = "",
    val environment: String = "",
    val downloadBytes: Long = 0,
    val uploadBytes: Long = 0,
    val downloadSpeed: Long = 0,
    val uploadSpeed: Long = 0,
    val error: String = ""
)
