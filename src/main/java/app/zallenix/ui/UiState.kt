package app.zallenix.ui

import app.zallenix.core.DnsSettings

/**
 * Immutable snapshot of the whole screen; each change is a copy with new fields. Defaults describe
 * the signed-out, disconnected start, so status begins as the "protection off" text and
 * selectedMode as "auto" with no server chosen (selectedServerId null).
 */
data class UiState(
    val signedIn: Boolean = false,
    val signingIn: Boolean = false,
    val accountEmail: String = "",
    val providers: Set<String> = emptySet(),
    val configurationStatus: String = "",
    val updatingConfigurations: Boolean = false,
    val commandPending: Boolean = false,
    val status: String = "Защита выключена",
    val connected: Boolean = false,
    val busy: Boolean = false,
    val detail: String = "",
    val downloadBytes: Long = 0,
    val uploadBytes: Long = 0,
    val downloadSpeed: Long = 0,
    val uploadSpeed: Long = 0,
    val releaseVersion: String = "",
    val releaseUrl: String = "",
    val servers: List<UiServer> = emptyList(),
    val selectedServerId: String? = null,
    val selectedMode: String = "auto",
    val managerUrl: String = "",
    val managerToken: String = "",
    val directDomains: String = "",
    val probing: Boolean = false,
    val environment: String = "",
    val dnsSettings: DnsSettings = DnsSettings(),
    val updatePolicyEnabled: Boolean = false,
    val allowLocalRules: Boolean = false,
    val directDomainCount: Int = 0,
    val allowedModes: Set<String> = emptySet(),
    val regionalSuffixes: String = "",
    val error: String = "",
)
