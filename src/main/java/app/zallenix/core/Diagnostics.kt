/*
 * Keeps an in-memory session log of connection events as timestamped text lines exposed through a
 * StateFlow, and maps exceptions to numeric error codes. record and engineFailure each append one
 * line and trim the list to the newest 400. Both writers, and clear, are synchronized on the
 * object so concurrent appends are not lost. report joins the current lines under a fixed header.
 */
package app.zallenix.core

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Instant

import javax.net.ssl.SSLException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object Diagnostics {
    enum class Event {
        CONNECT,
        STOP,
        NETWORK_CHANGED,
        PROBE,
        PLAN,
        ATTEMPT,
        STAGE,
        ENGINE_STARTED,
        TUN_OPENED,
        UDP_FALLBACK,
        TRAFFIC_STAGE,
        HEALTH_OK,
        HEALTH_FAILED,
        HEALTH_ENDPOINT_FAILED,
        FAILED,
        NATIVE_STARTED,
        NATIVE_READY,
        NATIVE_STAGE,
        NATIVE_EXIT,
        REVOKED
    }

    /**
     * Every write assigns a new list rather than mutating one, so collectors of lines receive a
     * fresh value on each change.
     */
    private val entries = MutableStateFlow<List<String>>(emptyList())
    val lines: StateFlow<List<String>> = entries.asStateFlow()

    @Synchronized
    fun record(
        event: Event,
        mode: Mode? = null,
        code: Int? = null,
        success: Boolean? = null
    ) {
        val line = buildString {
            // For example, record(Event.ATTEMPT, mode, code = 3102) yields "<instant> ATTEMPT
            // mode=<mode name> code=3102". Null arguments are left out.
            append(Instant.now()).append(' ').append(event.name)
            if (mode != null) append(" mode=").append(mode.name)
            if (code != null) append(" code=").append(code)
            if (success != null) append(" ok=").append(success)
        }
        entries.value = (entries.value + line).takeLast(400)
    }

    @Synchronized
    fun clear() {
        entries.value = emptyList()
    }

    /**
     * Reads a single snapshot of the value, and writers always replace the list whole.
     */
    fun report(): String =
        buildString {
            append("Zallenix diagnostics (session only; no credentials)\n")
            append(entries.value.joinToString(separator = "\n"))
        }

    @Synchronized
    fun engineFailure(error: Throwable) {
        entries.value = (entries.value + "${Instant.now()} ENGINE_REASON " +
            EngineFailure.describe(error)).takeLast(400)
    }

    /**
     * ConnectionFailure is matched first so its own code wins. require failures such as those in
     * ConfigEnvelope and DnsEndpoint give 2005, and any unlisted type gives 2099.
     */
    fun errorCode(error: Throwable): Int = when (error) {
        is ConnectionFailure -> error.code
        is SSLException -> 2001
        is UnknownHostException -> 2002
        is SocketTimeoutException, is TimeoutCancellationException -> 2003
        is ConnectException -> 2004
        is IllegalArgumentException -> 2005
        else -> 2099
    }
}
