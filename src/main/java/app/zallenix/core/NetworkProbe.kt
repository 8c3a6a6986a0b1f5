/*
 * Probes HTTPS endpoints, optionally through a given Android Network, and feeds each reachability
 * result to ProbeDecision.check, which forms the ProbeResult. Each attempt is logged to
 * Diagnostics.
 */
package app.zallenix.core

import android.net.Network
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NetworkProbe {
    suspend fun check(config: ProbeConfig, network: Network? = null): ProbeResult =
        ProbeDecision.check(config) { endpoint ->
            reachable(endpoint, network).also {
                // The code is the endpoint's 1-based position in external, then baseline, then
                // disk; an endpoint not found there gives 0.
                Diagnostics.record(Diagnostics.Event.PROBE, code = (config.external + config.baseline + listOf(config.disk)).indexOf(endpoint) + 1, success = it)
            }
        }

    private suspend fun reachable(endpoint: ProbeEndpoint, network: Network?): Boolean = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            val url = URL(endpoint.url)
            require(url.protocol == "https")
            // With a Network the socket is bound to it; otherwise the default route is used.
            connection = (network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
            connection.connectTimeout = 3_500
            connection.readTimeout = 3_500
            // Redirects are not followed, so a 3xx response itself counts as reachable.
            connection.instanceFollowRedirects = false
            connection.requestMethod = "GET"
            // Reading responseCode sends the request.
            connection.responseCode in 200..399
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it is not turned into false.
            throw error
        } catch (_: Exception) {
            // Any other failure, including a non-HTTPS URL, counts as unreachable.
            false
        } finally {
            connection?.disconnect()
        }
    }
}
