/*
 * Runs the Android VPN service that starts, watches and tears down a libbox engine, with an
 * optional native transport in front of it. onStartCommand turns CONNECT and STOP intents into
 * work for a SerialTaskRunner through replaceOperation; network changes and revocation go through
 * the same path. connect checks access, probes the network, asks the policy for candidate profiles
 * and tries them in order. For each one it builds a config, starts the engine, runs a first health
 * check, then loops, checking health and account access. Progress and traffic go to a process-wide
 * StateFlow in the companion, and closeEngine releases the engine, tun and transport.
 */
package app.zallenix.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.TrafficStats
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.SystemClock

import app.zallenix.DataStore
import app.zallenix.MainActivity
import app.zallenix.R
import app.zallenix.config.AccessDenied
import app.zallenix.config.ConfigUpdater
import app.zallenix.core.BoxConfig
import app.zallenix.core.BoxTrafficDiagnostics
import app.zallenix.core.ConnectionFailure
import app.zallenix.core.ConnectionStage
import app.zallenix.core.Diagnostics
import app.zallenix.core.DomainRules
import app.zallenix.core.Environment
import app.zallenix.core.Mode
import app.zallenix.core.NetworkProbe
import app.zallenix.core.ProbeResult
import app.zallenix.core.SerialTaskRunner
import app.zallenix.core.ServerProfile

import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.TunOptions

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ZallenixVpnService : VpnService() {
    /**
     * Null means no session is wanted; STOP, onRevoke and onDestroy clear it, and
     * onUnderlyingNetworkChanged reconnects only while it is non-null.
     */
    private var selectedId: String? = null
    private var requestedMode: Mode = Mode.AUTO
    /**
     * The SupervisorJob keeps one failed child, such as the traffic meter or a delayed network
     * restart, from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * All connect and teardown work reaches this runner through replaceOperation, and onDestroy
     * closes it.
     */
    private val operations = SerialTaskRunner(scope)
    private var box: BoxService? = null
    private var tun: ParcelFileDescriptor? = null
    private var nativeTransport: NativeTransport? = null
    private var networkRestart: Job? = null
    private var trafficJob: Job? = null
    /**
     * replaceOperation captures this value so that a failed operation calls stopSelf only when no
     * newer start command has arrived since.
     */
    private var latestStartId = 0

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        latestStartId = startId
        Diagnostics.record(if (intent?.action == STOP) Diagnostics.Event.STOP else Diagnostics.Event.CONNECT)
        if (intent?.action == STOP) {
            selectedId = null
            replaceOperation {
                shutdown()
                stopSelf(startId)
            }
            return START_NOT_STICKY
        }
        // A null intent or an unknown action does nothing. START_NOT_STICKY asks the system not to
        // recreate the service with a null intent after it is killed.
        if (intent?.action != CONNECT) return START_NOT_STICKY
        selectedId = intent.getStringExtra("id")
        // Mode.valueOf throws on an unknown name, and runCatching turns that into AUTO, as it does
        // for a missing extra.
        requestedMode = runCatching { Mode.valueOf(intent.getStringExtra("mode") ?: "AUTO") }.getOrDefault(Mode.AUTO)
        mutableStatus.value = VpnStatus(busy = true, message = "Подключаем…")
        // The service enters the foreground before the asynchronous connect begins.
        foreground("Подключение…")
        replaceOperation { connect() }
        return START_NOT_STICKY
    }

    /**
     * Wraps a block so that every failure other than cancellation is recorded, shuts the VPN down
     * and publishes a public error message.
     */
    private fun replaceOperation(block: suspend () -> Unit) {
        val commandStartId = latestStartId
        operations.replace {
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Record the failure, then stop only if this operation has not been cancelled meanwhile
                Diagnostics.record(Diagnostics.Event.FAILED, requestedMode, Diagnostics.errorCode(error))
                currentCoroutineContext().ensureActive()
                shutdown()
                // This runs after shutdown because shutdown resets the status to a blank
                // VpnStatus, which would otherwise erase the error.
                mutableStatus.value = VpnStatus(error = publicError(error))
                if (latestStartId == commandStartId) stopSelf(commandStartId)
            }
        }
    }

    /**
     * Connects and then stays inside the monitoring loop for the whole session. It only leaves by
     * throwing, or by returning after it has queued a fresh connect.
     */
    private suspend fun connect() {
        // The notification is kept because the service is still in the foreground while it
        // connects.
        shutdown(removeNotification = false)
        BoxTrafficDiagnostics.reset()
        val store = DataStore(this)
        // The result is ignored here. Only an exception from this first access check can stop
        // connect, and it does so before any profile is chosen.
        ConfigUpdater(store).checkAccess()
        val policy = store.requireRuntimePolicy()
        // Captured so that later rounds can spot a policy change and restart.
        val policyIdentity = store.policyIdentity()
        val profiles = store.profiles()
        // When selectedId is null or unknown, the error text depends on whether managed
        // configurations have expired.
        val requestedProfile = profiles.firstOrNull { it.id == selectedId }
            ?: error(if (store.managedExpired()) {
                "Конфигурации истекли. Обновите внутренние конфигурации на вкладке «Серверы»."
            } else {
                "Сервер отсутствует в текущем списке. Обновите конфигурации и выберите сервер."
            })
        mutableStatus.value = VpnStatus(busy = true, message = "Проверяем соединение…")
        // Probes run over the real underlying network.
        val underlyingNetwork = BoxPlatform.underlyingNetwork(getSystemService(ConnectivityManager::class.java))
            ?: error("Возможно, у вас нет интернета. Проверьте подключение к сети.")
        // In a manual mode the probe is skipped, and the policy receives Environment.UNKNOWN.
        val probe = if (requestedMode != Mode.AUTO) {
            ProbeResult(Environment.UNKNOWN, "Режим выбран вручную")
        } else {
            NetworkProbe().check(policy.probes, underlyingNetwork)
        }
        if (probe.environment == Environment.NO_INTERNET) throw IllegalArgumentException(probe.explanation)
        // These candidates are used only for the emptiness check and the error text. The profiles
        // actually tried come from policy.profiles.
        val candidates = policy.candidates(requestedMode, probe.environment)
        if (candidates.isEmpty()) throw IllegalArgumentException(
            "Не удалось определить ограничения. Выберите режим вручную."
        )

        Diagnostics.record(Diagnostics.Event.PLAN, requestedMode, probe.environment.ordinal)
        val profileCandidates = policy.profiles(requestedProfile, profiles, requestedMode, probe.environment)
        if (profileCandidates.isEmpty()) throw IllegalArgumentException(
            "У выбранного сервера нет конфигураций: ${candidates.joinToString()}"
        )

        val failures = mutableListOf<String>()
        // Profiles are tried in the order the policy returns them. A candidate that fails or times
        // out adds a line to failures and the loop moves on.
        for (profile in profileCandidates) {
            Diagnostics.record(Diagnostics.Event.ATTEMPT, profile.mode)
            currentCoroutineContext().ensureActive()
            mutableStatus.value = VpnStatus(busy = true, message = "Подключаем…")
            // Tracks the last stage entered, so the catch blocks can report where an attempt
            // failed.
            var stage = ConnectionStage.SETUP
            try {
                fun enter(next: ConnectionStage) {
                    stage = next
                    Diagnostics.record(Diagnostics.Event.STAGE, profile.mode, next.code)
                }

                enter(ConnectionStage.SETUP)
                val setup = SetupOptions().apply {
                    basePath = noBackupFilesDir.absolutePath
                    workingPath = noBackupFilesDir.absolutePath
                    tempPath = cacheDir.absolutePath
                    fixAndroidStack = true
                }
                Libbox.setup(setup)

                var nativePort: Int? = null
                // Only the OPENFLUX and QWDTT modes start a NativeTransport. For other modes
                // nativePort stays null when it is passed to BoxConfig.build.
                if (profile.mode in listOf(Mode.OPENFLUX, Mode.QWDTT)) {
                    enter(ConnectionStage.NATIVE)
                    val transport = NativeTransport(this)
                    nativeTransport = transport
                    nativePort = transport.start(profile, policy.dns.bootstrap.trim())
                }

                enter(ConnectionStage.CONFIG)
                // This one port serves the first health check, every monitoring check and the
                // in-tunnel access checks. It is also published as managerTunnelPort.
                val healthPort = NativeTransport.freePort()
                // The if expression is the right operand of the plus, so local rules are appended
                // only when the policy allows them. distinct() then drops duplicates.
                val directDomains = policy.directDomains +
                    if (policy.allowLocalRules) DomainRules.normalize(store.rules()) else emptyList()
                val configuration = BoxConfig.build(
                    profile,
                    directDomains.distinct(),
                    healthPort,
                    nativePort,
                    policy.dns,
                    policy
                )
                if (BoxConfig.tcpOnlyProxy(profile)) {
                    Diagnostics.record(Diagnostics.Event.UDP_FALLBACK, profile.mode, 4301)
                }
                enter(ConnectionStage.ENGINE_CREATE)
                // box is assigned before start(), so closeEngine can still close the service if
                // start() throws.
                box = Libbox.newService(configuration, BoxPlatform(this))
                enter(ConnectionStage.ENGINE_START)
                box!!.start()
                Diagnostics.record(Diagnostics.Event.ENGINE_STARTED, profile.mode)
                enter(ConnectionStage.HEALTH)
                // Only this first check gets an explicit timeout, 15000 ms for OPENFLUX and 5000
                // ms for other modes. The monitoring checks use TunnelHealth's default.
                val firstCheckTimeout = if (profile.mode == Mode.OPENFLUX) 15_000 else 5_000
                if (!TunnelHealth.check(healthPort, policy.probes.external, firstCheckTimeout)) {
                    Diagnostics.record(Diagnostics.Event.HEALTH_FAILED, profile.mode)
                    throw ConnectionFailure(ConnectionStage.HEALTH.code, "Проверка доступа через туннель не прошла")
                }
                // Published only after the first health check passes, and reset to null by
                // closeEngine.
                managerTunnelPort = healthPort
                // Check access through the running tunnel.
                val accessVerified = ConfigUpdater(store).checkAccess(healthPort)
                val confirmedProfile = store.profiles().firstOrNull { it.id == profile.id }
                // A profile removed meanwhile gives null here, which differs from profile and
                // forces a restart. That new connect then fails with the missing-server error.
                if (confirmedProfile != profile || store.policyIdentity() != policyIdentity) {
                    // The profile or policy changed meanwhile; restart with the current one.
                    closeEngine()
                    // The return ends this operation right after the fresh connect is queued.
                    replaceOperation { connect() }
                    return
                }

                Diagnostics.record(Diagnostics.Event.HEALTH_OK, profile.mode)
                mutableStatus.value = VpnStatus(connected = true, message = "Защита включена")
                foreground("Защита включена")
                startTrafficMeter()
                var healthFailures = 0
                // After a failed access check, retry sooner than the regular poll interval.
                val failedVerificationInterval = 30_000L
                var nextVerification = SystemClock.elapsedRealtime() +
                    if (accessVerified) policy.pollSeconds * 1_000L else failedVerificationInterval
                enter(ConnectionStage.MONITOR)
                // The loop never ends normally. It exits through a restart return or an exception,
                // and the catch blocks below handle the exception.
                while (true) {
                    delay(policy.healthSeconds * 1_000L)
                    // With a blank manager URL, all access and denial checks are skipped and only
                    // tunnel health is monitored.
                    if (store.managerUrl().isNotBlank()) {
                        // A stored denial ends the session at once.
                        store.accessDenial()?.let { throw AccessDenied(it) }
                        // The check runs on an external request, once the deadline has passed, or
                        // on every round when offline use is not allowed.
                        if (accessCheckRequested || SystemClock.elapsedRealtime() >= nextVerification || !store.offlineAllowed()) {
                            // The flag is cleared before the check, so a request that arrives
                            // during the check is kept for the next round.
                            accessCheckRequested = false
                            val verified = ConfigUpdater(store).checkAccess(healthPort)
                            nextVerification = SystemClock.elapsedRealtime() +
                                if (verified) policy.pollSeconds * 1_000L else failedVerificationInterval
                            val active = store.profiles().firstOrNull { it.id == profile.id }
                            if (active != profile || store.policyIdentity() != policyIdentity) {
                                closeEngine()
                                replaceOperation { connect() }
                                return
                            }
                        }
                    }
                    // A dead native transport counts as a failed health check.
                    val nativeAlive = nativeTransport?.isAlive != false
                    // Because of the short-circuit, a dead native transport skips the tunnel
                    // probe.
                    val healthy = nativeAlive && TunnelHealth.check(healthPort, policy.probes.external)
                    Diagnostics.record(
                        if (healthy) Diagnostics.Event.HEALTH_OK else Diagnostics.Event.HEALTH_FAILED,
                        profile.mode
                    )
                    // Only consecutive failures count. For example, fail, ok, fail leaves the
                    // counter at 1, while fail, fail reaches 2.
                    healthFailures = if (healthy) 0 else healthFailures + 1
                    // The thrown IllegalStateException is caught by the generic handler below, so
                    // a session that breaks after connecting moves on to the next profile
                    // candidate.
                    if (healthFailures >= 2) error("Транспорт перестал отвечать")
                }
            } catch (error: AccessDenied) {
                closeEngine()
                throw error
            } catch (_: TimeoutCancellationException) {
                currentCoroutineContext().ensureActive()
                Diagnostics.record(Diagnostics.Event.FAILED, profile.mode, 2003)
                failures += "${profile.mode}: истекло время запуска транспорта"
                // keepTun keeps the interface for the next candidate, and openTun hands back the
                // same descriptor.
                closeEngine(keepTun = true)
            } catch (error: CancellationException) {
                // Tear down the engine even though the coroutine is cancelled.
                withContext(NonCancellable) { closeEngine() }
                throw error
            } catch (error: Exception) {
                // An unknown error code falls back to the stage that failed.
                Diagnostics.engineFailure(error)
                val code = Diagnostics.errorCode(error)
                    .let { errorCode -> if (errorCode == 2099) stage.code else errorCode }
                Diagnostics.record(Diagnostics.Event.FAILED, profile.mode, code)
                // Detail text is added only for ConnectionFailure. Other errors report just the
                // stage and the code.
                val message = if (error is ConnectionFailure) ". ${error.message}" else ""
                failures += "${profile.mode}: ${stage.description}, код $code$message"
                closeEngine(keepTun = true)
            }
        }
        // Reached only after every candidate has failed. Each attempt contributes one line of the
        // message.
        throw ConnectionFailure(3050, failures.joinToString("\n"))
    }

    @Throws(PackageManager.NameNotFoundException::class, ConnectionFailure::class)
    fun openTun(options: TunOptions): Int {
        Diagnostics.record(Diagnostics.Event.STAGE, code = 3210)
        // VpnService.prepare returns an Intent when user consent is needed, which here means the
        // permission has been withdrawn.
        if (prepare(this) != null) throw IllegalStateException("Разрешение VPN отозвано")
        tun?.let { return it.fd }
        val builder = Builder()
            .setSession("Zallenix")
            .setMtu(options.mtu)
        val addresses = options.inet4Address
        while (addresses.hasNext()) {
            val address = addresses.next()
            builder.addAddress(address.address(), address.prefix())
        }
        val addresses6 = options.inet6Address
        while (addresses6.hasNext()) {
            val address = addresses6.next()
            builder.addAddress(address.address(), address.prefix())
        }
        // Default routes for both IPv4 and IPv6 send all traffic into the tunnel.
        builder.addRoute("0.0.0.0", 0)
        builder.addRoute("::", 0)
        builder.addDnsServer("172.19.0.2")
        // Traffic from this app's own package bypasses the tunnel.
        builder.addDisallowedApplication(packageName)
        // setMetered exists only from API 29, so older versions keep the platform default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)
        Diagnostics.record(Diagnostics.Event.STAGE, code = 3211)
        // establish returns null when the interface cannot be created, and this becomes a
        // ConnectionFailure.
        tun = builder.establish() ?: throw ConnectionFailure(
            3212,
            "Android не создал VPN-интерфейс: проверьте разрешение VPN и другие VPN-приложения"
        )
        Diagnostics.record(Diagnostics.Event.TUN_OPENED)
        return tun!!.fd
    }

    /**
     * Debounces network changes. The main looper serializes access to networkRestart, each call
     * cancels the pending restart, and only a change followed by 1.5 s of quiet triggers a
     * reconnect.
     */
    fun onUnderlyingNetworkChanged() {
        Diagnostics.record(Diagnostics.Event.NETWORK_CHANGED)
        Handler(mainLooper).post {
            networkRestart?.cancel()
            networkRestart = scope.launch {
                delay(1_500)
                if (selectedId != null) replaceOperation { connect() }
            }
        }
    }

    /**
     * Releases the traffic meter, engine, tun and native transport in that order. Each close is
     * wrapped in runCatching, so one close failing does not skip the rest.
     */
    private fun closeEngine(keepTun: Boolean = false) {
        trafficJob?.cancel(); trafficJob = null
        managerTunnelPort = null
        runCatching { box?.close() }
        box = null
        // With keepTun, the interface and its reference both stay, so openTun reuses them.
        if (!keepTun) runCatching { tun?.close() }.also { tun = null }
        runCatching { nativeTransport?.close() }
        nativeTransport = null
    }

    /**
     * Stops the engine and, by default, also drops the notification and resets the published
     * status to its defaults.
     */
    private fun shutdown(removeNotification: Boolean = true) {
        closeEngine()
        if (removeNotification) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            mutableStatus.value = VpnStatus()
        }
    }

    /**
     * Posts or replaces the ongoing notification. Every call reuses channel "vpn" and notification
     * ID 42, so repeated calls update a single notification.
     */
    private fun foreground(text: String) {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel("vpn", "Состояние подключения", NotificationManager.IMPORTANCE_LOW)
        )
        // Request codes 0 and 1 differ so that the open and stop PendingIntents are not merged.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The notification offers a stop action.
        val stop = PendingIntent.getService(
            this,
            1,
            Intent(this, ZallenixVpnService::class.java).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = Notification.Builder(this, "vpn")
            .setSmallIcon(R.drawable.ic_vpn)
            .setContentTitle("Zallenix")
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .addAction(Notification.Action.Builder(null, "Остановить", stop).build())
            .build()
        startForeground(42, notification)
    }

    /**
     * Publishes cumulative totals and per-second rates about once per second until closeEngine
     * cancels the job.
     */
    private fun startTrafficMeter() {
        // Counts this app's UID traffic; totals never go backwards within a session.
        trafficJob?.cancel()
        trafficJob = scope.launch {
            val uid = Process.myUid()
            // TrafficStats returns -1 when it has no data, so the baseline is clamped to zero.
            val initialReceived = TrafficStats.getUidRxBytes(uid).coerceAtLeast(0)
            val initialSent = TrafficStats.getUidTxBytes(uid).coerceAtLeast(0)
            var previousReceived = initialReceived
            var previousSent = initialSent
            var tick = 0
            while (isActive) {
                delay(1_000)
                // Clamping to the previous reading keeps speeds from going negative. For example,
                // a reading of 900 after 1000 becomes 1000, so that tick's speed is 0.
                val received = TrafficStats.getUidRxBytes(uid).coerceAtLeast(previousReceived)
                val sent = TrafficStats.getUidTxBytes(uid).coerceAtLeast(previousSent)
                // Each tick is about one second apart, so the byte difference serves as a
                // bytes-per-second rate.
                mutableStatus.value = mutableStatus.value.copy(
                    downloadBytes = received - initialReceived,
                    uploadBytes = sent - initialSent,
                    downloadSpeed = received - previousReceived,
                    uploadSpeed = sent - previousSent
                )
                previousReceived = received
                previousSent = sent
                // The notification text is refreshed on every second tick, roughly every two
                // seconds.
                if (++tick % 2 == 0) {
                    foreground(
                        "Получено ${compactBytes(received - initialReceived)} · отправлено ${compactBytes(sent - initialSent)}"
                    )
                }
            }
        }
    }

    /**
     * For example, 1572864 bytes gives 1.5 МБ and 1500 bytes gives 1 КБ, using integer division.
     * The %.1f format follows the default locale.
     */
    private fun compactBytes(value: Long): String = if (value >= 1_048_576) {
        "%.1f МБ".format(value / 1_048_576.0)
    } else {
        "${value.coerceAtLeast(0) / 1024} КБ"
    }

    /** User-facing error text. */
    private fun publicError(error: Exception): String = if (error is AccessDenied) {
        // Only an AccessDenied message reaches the user. Every other error gets the same generic
        // text, and its details go only to Diagnostics.
        error.message ?: "Доступ к аккаунту завершён"
    } else {
        "Не удалось подключиться. Проверьте интернет и попробуйте снова."
    }

    /**
     * Clears selectedId first, so a pending network restart will not reconnect after the
     * permission is withdrawn.
     */
    override fun onRevoke() {
        Diagnostics.record(Diagnostics.Event.REVOKED)
        selectedId = null
        // Captured before queueing, so stopSelf names the start command that was current when the
        // revocation happened.
        val commandStartId = latestStartId
        // Shut down inside the serial operation queue so teardown cannot race
        // a connection that is still running.
        replaceOperation {
            shutdown()
            mutableStatus.value = VpnStatus(error = "Разрешение VPN отозвано")
            stopSelf(commandStartId)
        }
    }

    /**
     * Copies the status rather than resetting it, so the traffic counters survive. Engine teardown
     * and notification removal are handed to operations.close.
     */
    override fun onDestroy() {
        selectedId = null
        networkRestart?.cancel()
        mutableStatus.value = mutableStatus.value.copy(connected = false, busy = false, message = "Защита выключена")
        operations.close { closeEngine(); stopForeground(STOP_FOREGROUND_REMOVE) }
        super.onDestroy()
    }

    companion object {
        const val CONNECT = "app.zallenix.CONNECT"
        const val STOP = "app.zallenix.STOP"

        /**
         * Because it lives in the companion, the status outlives any single service instance and
         * can be observed from anywhere in the process.
         */
        private val mutableStatus = MutableStateFlow(VpnStatus())
        val status: StateFlow<VpnStatus> = mutableStatus.asStateFlow()
        @Volatile
        var accessCheckRequested = false
        /**
         * Non-null only while a session is connected. Only this class can set it.
         */
        @Volatile
        var managerTunnelPort: Int? = null
            private set
    }
}
