/*
 * Runs the connect, reconnect, native-transport and failure paths end to end. Each test signs in
 * through JobTest and taps connect, then builds ZallenixVpnService itself from the intent the app
 * sent. Results are checked by counting Diagnostics lines and by waiting for texts on the screen.
 */
package app.zallenix

import android.app.Notification
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.zallenix.core.Diagnostics
import app.zallenix.stubs.ManagerStandIn
import app.zallenix.stubs.StandInApplication.Companion.connect
import app.zallenix.vpn.ZallenixVpnService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

@RunWith(AndroidJUnit4::class)
class ConnectionJobsTest : JobTest() {
    private var service: ServiceController<ZallenixVpnService>? = null

    @After
    fun stop() {
        service?.destroy()
    }

    /** Signs in, taps connect with VPN consent given, and starts the service from the intent the app sent. */
    private fun connect(mode: String? = null): ZallenixVpnService {
        signIn()
        waitFor("Настройки актуальны")
        // A null prepare result makes VpnService.prepare report consent as already given, so no
        // consent screen interrupts the tap.
        ShadowVpnService.setPrepareResult(null)
        click("Подключить")
        compose.waitForIdle()
        // Robolectric only records the start request; the test reads that intent and checks it is
        // CONNECT before using it.
        val intent = shadowOf(app).nextStartedService
        assertEquals(ZallenixVpnService.CONNECT, intent.action)
        mode?.let { intent.putExtra("mode", it) }
        // startId 1; later commands to the same controller use higher ids, such as 2 for the stop
        // action.
        service = Robolectric.buildService(ZallenixVpnService::class.java, intent).create().startCommand(0, 1)
        return service!!.get()
    }

    /**
     * The leading space makes the event match only at the start of a word, so a name that merely
     * ends with it isn't counted.
     */
    private fun count(event: String) = Diagnostics.lines.value.count { " $event" in it }

    @Test
    fun connectProtectsAndTheNotificationStops() {
        val vpn = connect()
        waitFor("Защита включена")
        val notification = shadowOf(vpn).lastForegroundNotification
        assertEquals("Защита включена", notification.extras.getString(Notification.EXTRA_TEXT))
        // single fails unless exactly one notification action has that title.
        val stop = notification.actions.single { it.title == "Остановить" }
        service!!.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
        waitFor("Защита выключена")
        compose.waitUntil(10_000) { shadowOf(vpn).isStoppedBySelf }
    }

    @Test
    fun networkChangeReconnectsAndSignOutStops() {
        val vpn = connect()
        waitFor("Защита включена")
        val started = count("ENGINE_STARTED")
        val changes = count("NETWORK_CHANGED")
        // The phone moves from Wi-Fi to mobile data; the engine's monitor is told as Android tells it.
        vpn.connect(ConnectivityManager.TYPE_MOBILE, "rmnet0")
        // The restart is posted to the main looper, as Android posts it.
        compose.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idle()
            // Passes only once a new network change and a new engine start are logged and at least
            // two health checks have succeeded.
            count("NETWORK_CHANGED") > changes && count("ENGINE_STARTED") > started && count("HEALTH_OK") >= 2
        }
        waitFor("Защита включена")
        click("Отключить")
        // Tapping disconnect sends a STOP intent rather than stopping the service directly.
        assertEquals(ZallenixVpnService.STOP, shadowOf(app).nextStartedService.action)
        click("Выйти")
        waitFor("Войти через Telegram")
    }

    @Test
    fun nativeTransportConnectsOnTheStoredLeaseAndRevokeStops() {
        // The manager becomes unreachable only after connecting, so the native transport has to
        // run on the stored lease.
        val vpn = connect(mode = "OPENFLUX").also { ManagerStandIn.unreachable += "subscriptions.example" }
        waitFor("Защита включена")
        assertEquals(1, count("NATIVE_READY"))
        vpn.onRevoke()
        waitFor("Разрешение VPN отозвано")
    }

    @Test
    fun everyCandidateFailingShowsTheError() {
        ManagerStandIn.unreachable += listOf("ipify.probe.example", "2ip.probe.example")
        connect()
        waitFor("Не удалось подключиться. Проверьте интернет и попробуйте снова.", 60_000)
        // substringAfter takes the rest of the line, so mode= must be the last field of an ATTEMPT
        // line. The last two attempts must be OPENFLUX, then QWDTT.
        assertEquals(listOf("OPENFLUX", "QWDTT"), Diagnostics.lines.value.filter { " ATTEMPT" in it }.takeLast(2).map { it.substringAfter("mode=") })
    }
}
