package app.zallenix.core

import app.zallenix.config.AccessDenied
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Collections
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class DiagnosticsRulesTest {
    private fun codes() = Diagnostics.lines.value.map { it.substringAfter("code=").toInt() }

    @Test
    fun trafficCodesAreRecordedOnceAndTransportOnlyForTunFlows() {
        Diagnostics.clear()
        BoxTrafficDiagnostics.reset()
        val lines = listOf(
            "INFO [11 0ms] inbound/tun[tun]: inbound packet connection to 192.0.2.1:53",
            "INFO [12 0ms] inbound/tun[tun]: inbound connection to example.com:443",
            "INFO [13 0ms] inbound/tun[tun]: inbound connection to example.org:443",
            "\u001B[31mERROR\u001B[0m [12 9ms] connection: open connection to example.com:443: connection refused",
            "ERROR [99 1ms] router: dial timeout",
            "ERROR [11 2ms] connection: connection reset by peer",
        )
        lines.forEach(BoxTrafficDiagnostics::accept)
        assertEquals(listOf(4502, 4501, 4506, 4512, 4521, 4513, 4514, 4522), codes())
        BoxTrafficDiagnostics.reset()
        BoxTrafficDiagnostics.accept(lines[1])
        assertEquals(4501, codes().last())
    }

    @Test
    fun diagnosticsKeepTheNewest400LinesAndNameErrorsInOrder() {
        Diagnostics.clear()
        repeat(401) { Diagnostics.record(Diagnostics.Event.PROBE, code = it) }
        assertEquals((1..400).toList(), codes())
        val errors = listOf(
            ConnectionFailure(3050, "all failed"), SSLHandshakeException("tls"), UnknownHostException(),
            SocketTimeoutException(), ConnectException(), IllegalArgumentException(), IllegalStateException(),
        )
        assertEquals(listOf(3050, 2001, 2002, 2003, 2004, 2005, 2099), errors.map(Diagnostics::errorCode))
        assertEquals("Срок доступа закончился. Продлите тариф в кабинете.", AccessDenied("expired").message)
        assertEquals("Доступ отозван или подписка недействительна. Откройте кабинет.", AccessDenied("unknown").message)
    }

    @Test
    fun serialRunnerCancelsTheRunningBlockAndCleansUpAfterTheLast() = runBlocking {
        val scope = CoroutineScope(Dispatchers.Default)
        val runner = SerialTaskRunner(scope)
        val events = Collections.synchronizedList(mutableListOf<String>())
        val first = CompletableDeferred<Unit>()
        val second = CompletableDeferred<Unit>()
        runner.replace { try { first.complete(Unit); awaitCancellation() } finally { events += "first cancelled" } }
        first.await()
        runner.replace { events += "second"; second.complete(Unit); delay(100); events += "second finished" }
        second.await()
        runner.close { events += "cleanup" }
        runner.replace { events += "after close" }
        scope.coroutineContext[Job]!!.join()
        assertEquals(listOf("first cancelled", "second", "cleanup"), events)
    }
}
