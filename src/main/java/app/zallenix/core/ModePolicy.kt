/*
 * Orders the profiles to try for a connection, from the selected profile's group and the mode or
 * detected environment.
 */
package app.zallenix.core

import org.json.JSONObject

object ModePolicy {
    fun profiles(selected: ServerProfile, profiles: List<ServerProfile>, mode: Mode, environment: Environment): List<ServerProfile> {
        // sortedBy is stable, so the selected profile comes first and the rest keep their list
        // order.
        val group = profiles.filter { it.groupId == selected.groupId }.sortedBy { if (it.id == selected.id) 0 else 1 }
        // Candidate order dominates: with ALLOWLIST_LIKELY every OPENFLUX profile precedes every
        // QWDTT one.
        val result = candidates(mode, environment).flatMap { candidate -> group.filter { it.mode == candidate } }
        if (mode == Mode.AUTO && environment == Environment.QWDTT_REQUIRED) {
            // Options that fail to parse count as not mailru.
            val mailru = group.filter { it.mode == Mode.OPENFLUX && runCatching { JSONObject(it.options).optString("transport") == "mailru" }.getOrDefault(false) }
            // Only in AUTO with QWDTT_REQUIRED do mailru OPENFLUX profiles get tried, ahead of
            // QWDTT ones.
            return mailru + result
        }
        return result
    }

    fun candidates(mode: Mode, environment: Environment): List<Mode> =
        if (mode != Mode.AUTO) listOf(mode) else when (environment) {
            Environment.ALLOWLIST_LIKELY -> listOf(Mode.OPENFLUX, Mode.QWDTT)
            Environment.QWDTT_REQUIRED -> listOf(Mode.QWDTT)
            Environment.GENERAL_ACCESS -> listOf(Mode.VLESS, Mode.SOCKS5)
            else -> emptyList()
        }
}
