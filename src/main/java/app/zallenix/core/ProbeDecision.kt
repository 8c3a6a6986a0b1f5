/*
 * Turns reachability checks into one of four environments, calling reachable lazily so later
 * groups are never probed once an answer is found.
 */
package app.zallenix.core

object ProbeDecision {
    /**
     * Probes external, then baseline, then disk, and stops as soon as the environment is known.
     */
    suspend fun check(config: ProbeConfig, reachable: suspend (ProbeEndpoint) -> Boolean): ProbeResult {
        // any stops at the first reachable endpoint. An empty external list counts as unreachable,
        // and an empty baseline then gives NO_INTERNET.
        if (config.external.any { reachable(it) }) {
            return ProbeResult(Environment.GENERAL_ACCESS, "Зарубежные сайты доступны: обычная сеть")
        }
        if (config.baseline.none { reachable(it) }) {
            return ProbeResult(Environment.NO_INTERNET, "Возможно, у вас нет интернета. Проверьте подключение к сети.")
        }
        return if (reachable(config.disk)) {
            ProbeResult(Environment.ALLOWLIST_LIKELY, "Доступны только российские сайты: похоже на белые списки")
        } else {
            ProbeResult(Environment.QWDTT_REQUIRED, "Диск недоступен: нужен qWDTT")
        }
    }
}
