package app.zallenix.core

/**
 * How url and expectedStatus are compared is left to the reachable callback that ProbeDecision
 * receives.
 */
data class ProbeEndpoint(val url: String, val expectedStatus: Int)

/**
 * baseline holds the domestic sites, external the foreign ones; disk tells white lists from qWDTT.
 */
data class ProbeConfig(val baseline: List<ProbeEndpoint>, val external: List<ProbeEndpoint>, val disk: ProbeEndpoint)

/**
 * explanation is shown to the user as it stands.
 */
data class ProbeResult(val environment: Environment, val explanation: String)
