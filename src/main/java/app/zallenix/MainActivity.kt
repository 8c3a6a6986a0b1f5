/*
 * Hosts the Compose screen that signs the user in, fetches server settings and starts or stops the
 * VPN service. At creation the activity may import manager credentials from a launch link, then
 * builds one UiState holder that every callback copies and replaces. Sign-in by password or by a
 * browser code goes through authenticate, which saves the session, runs ConfigUpdater and rebuilds
 * the server list with reload. The connect button goes through prepareAndConnect, connectVpn and
 * the system VPN consent before startConnection sends an intent to the service. The service's
 * status flow is copied back into UiState on every emission, and a resume observer re-syncs
 * settings while the tunnel is idle.
 */
package app.zallenix

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.zallenix.config.AccessDenied
import app.zallenix.config.ConfigUpdater
import app.zallenix.config.MobileAuth
import app.zallenix.config.MobileSession
import app.zallenix.core.ServerProfile
import app.zallenix.core.SubscriptionLink
import app.zallenix.ui.ZallenixApp
import app.zallenix.ui.UiServer
import app.zallenix.ui.UiState
import app.zallenix.vpn.ZallenixVpnService
import app.zallenix.vpn.VpnStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Held as Compose state so the effect keyed on it restarts whenever a new code arrives; null
     * means no code is waiting to be exchanged.
     */
    private val oauthCode = mutableStateOf<String?>(null)

    private fun acceptAuthIntent(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme == "zallenix" && uri.host == "auth") {
            oauthCode.value = uri.getQueryParameter("code")
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updating the activity's intent makes later reads of intent see this link rather than the
        // one that first started the activity.
        setIntent(intent)
        acceptAuthIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The code is read before setContent so the effect keyed on oauthCode finds it on its
        // first run.
        acceptAuthIntent(intent)
        enableEdgeToEdge()
        val data = DataStore(this)
        // Links opened with the app's scheme carry manager credentials to import, once: a recreated
        // activity keeps its link, and importing it again would undo a later sign-out or sign-in.
        intent?.dataString?.takeIf { savedInstanceState == null && it.startsWith("zallenix://") }?.let { link ->
            runCatching {
                // The parsed pair supplies the two saveManager arguments; any failure while
                // parsing or saving is swallowed, leaving the stored credentials as they were.
                val import = SubscriptionLink.parse(link)
                data.saveManager(import.first, import.second)
            }
        }
        setContent {
            // Plain remember, so after recreation the list starts empty until loadSettings reloads
            // it from storage.
            val profiles = remember { mutableStateOf(emptyList<ServerProfile>()) }
            val diagnosticsVisible = rememberSaveable { mutableStateOf(false) }
            // signedIn is derived only from a non-blank stored token, before any network call
            // confirms it.
            val state = remember {
                mutableStateOf(
                    UiState(
                        signedIn = data.managerToken().isNotBlank(),
                        accountEmail = data.accountLabel(),
                        selectedMode = "auto",
                        managerUrl = data.managerUrl(),
                        managerToken = data.managerToken()
                    )
                )
            }
            // Saved across recreation because the consent dialog is a separate activity; the
            // result callback needs this id when it returns.
            val pendingServerId = rememberSaveable { mutableStateOf<String?>(null) }
            val runtime = ZallenixVpnService.status.collectAsState()
            val scope = rememberCoroutineScope()
            // The grant result is ignored; the app behaves the same whether notifications are
            // allowed or not.
            val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
            // Keyed on signedIn so the request is made again right after a sign-in.
            LaunchedEffect(state.value.signedIn) { requestNotificationPermission(notificationPermission, state) }
            val permission = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                val id = pendingServerId.value
                // Cleared before the result is checked, so a stale id is never reused by a later
                // consent result.
                pendingServerId.value = null
                if (result.resultCode == RESULT_OK && id != null) {
                    startConnection(state, id)
                } else {
                    state.value = state.value.copy(busy = false, error = "Разрешите подключение в системном окне Android")
                }
            }
            // Runs once when the content first enters composition.
            LaunchedEffect(Unit) { loadSettings(data, state, profiles) }
            LaunchedEffect(oauthCode.value) {
                completeAuthorization(this@MainActivity, data, state, profiles)
            }
            DisposableEffect(Unit) {
                // Settings are re-synced on resume only while signed in, with the tunnel neither
                // connected nor busy, and with no update already running, so two updates from this
                // path do not overlap.
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_RESUME &&
                        state.value.signedIn &&
                        !runtime.value.connected &&
                        !runtime.value.busy &&
                        !state.value.updatingConfigurations
                            ) {
                        scope.launch { resumeSync(data, state, profiles) }
                    }
                }
                lifecycle.addObserver(observer)
                // Removing the observer keeps the lifecycle from holding on to the disposed
                // composition's state.
                onDispose { lifecycle.removeObserver(observer) }
            }
            // Keyed on the whole status value, so every new emission from the service is copied
            // into UiState.
            LaunchedEffect(runtime.value) { syncStatus(state, runtime) }
            if (diagnosticsVisible.value) {
                MaterialTheme {
                    DiagnosticsContent(onBack = { diagnosticsVisible.value = false })
                }
                // Returning here skips the main screen; the effects above stay active because they
                // were already composed earlier in this block.
                return@setContent
            }
            ZallenixApp(
                state = state.value,
                onConnect = { prepareAndConnect(scope, runtime, state, data, permission, profiles, pendingServerId) },
                onAuthenticate = { email, password -> if (!state.value.signingIn) scope.launch { signIn(email, password, data, state, profiles) } },
                onSignOut = {
                    if (runtime.value.connected || runtime.value.busy) {
                        // The tunnel is stopped before the credentials are cleared; the fresh
                        // UiState keeps the provider list so the browser sign-in options stay
                        // visible.
                        startService(Intent(this, ZallenixVpnService::class.java).setAction(ZallenixVpnService.STOP))
                    }
                    data.signOut()
                    profiles.value = emptyList()
                    state.value = UiState(providers = state.value.providers)
                },
                onCreateAccount = { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.example/register"))) },
                onResetPassword = { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.example/forgot-password"))) },
                onContinueWithBrowser = { provider ->
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(MobileAuth.authorizeUrl(provider)),
                        ),
                    )
                },
                onDownloadUpdate = { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(state.value.releaseUrl))) },
                onDiagnostics = { diagnosticsVisible.value = true }
            )
        }
    }

    /**
     * Builds one server entry per groupId using the first profile of that group, and selects the
     * first profile of the first group. Profiles A(g1), B(g1), C(g2) give two entries with ids A
     * and C and select A. With no profiles the selection is null, which connectVpn reports as an
     * error.
     */
    private fun reload(data: DataStore, profiles: MutableState<List<ServerProfile>>, state: MutableState<UiState>) {
        profiles.value = data.profiles()
        val policy = data.runtimePolicy()
        // One server entry per profile group
        val groups = profiles.value.groupBy { it.groupId }
        val selected = groups.values.firstOrNull()?.firstOrNull()?.id
        val grouped = groups.values.map { values ->
            UiServer(values.first().id, "Доступ", "Автоматически")
        }
        state.value = state.value.copy(
            signedIn = data.managerToken().isNotBlank(),
            accountEmail = data.accountLabel(),
            status = if (policy != null) "Настройки актуальны" else "Получаем настройки…",
            updatePolicyEnabled = policy != null,
            releaseVersion = policy?.releaseVersion.orEmpty(),
            releaseUrl = policy?.takeIf { it.releaseVersion != BuildConfig.VERSION_NAME }?.releaseUrl.orEmpty(),
            servers = grouped,
            selectedServerId = selected,
            selectedMode = "auto",
            managerUrl = data.managerUrl(),
            managerToken = data.managerToken()
        )
    }

    private fun startConnection(state: MutableState<UiState>, id: String) {
        // busy is set before the start request; the service's status emissions clear it later
        // through syncStatus.
        state.value = state.value.copy(busy = true, error = "")
        try {
            startForegroundService(
                Intent(this, ZallenixVpnService::class.java)
                    .setAction(ZallenixVpnService.CONNECT)
                    .putExtra("id", id)
                    .putExtra("mode", "AUTO")
            )
        } catch (_: Exception) {
            // Any exception from starting the foreground service resets busy and shows an error
            // instead of leaving the button spinning.
            state.value = state.value.copy(busy = false, error = "Не удалось запустить подключение. Попробуйте ещё раз.")
        }
    }

    private fun prepareAndConnect(
        scope: CoroutineScope,
        runtime: State<VpnStatus>,
        state: MutableState<UiState>,
        data: DataStore,
        permission: ManagedActivityResultLauncher<Intent, ActivityResult>,
        profiles: MutableState<List<ServerProfile>>,
        pendingServerId: MutableState<String?>
    ) {
        // The same button toggles the tunnel: while connected or busy it sends STOP and shows busy
        // until the service reports back.
        if (runtime.value.connected || runtime.value.busy) {
            state.value = state.value.copy(busy = true)
            startService(Intent(this, ZallenixVpnService::class.java).setAction(ZallenixVpnService.STOP))
            return
        }
        scope.launch { connectVpn(data, this@MainActivity, permission, state, profiles, pendingServerId) }
    }

    private suspend fun loadSettings(data: DataStore, state: MutableState<UiState>, profiles: MutableState<List<ServerProfile>>) {
        reload(data, profiles, state)
        // Without the sign-in service only the e-mail form is offered.
        val providers = try {
            MobileAuth.providers()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so leaving composition still stops the coroutine instead of
            // being treated as a failed fetch.
            throw error
        } catch (_: Exception) {
            emptySet()
        }
        state.value = state.value.copy(providers = providers)
        // A sync is attempted only when a token is stored.
        if (state.value.signedIn) resumeSync(data, state, profiles)
    }

    private suspend fun signIn(
        email: String,
        password: String,
        data: DataStore,
        state: MutableState<UiState>,
        profiles: MutableState<List<ServerProfile>>
    ) = authenticate(data, state, profiles) { MobileAuth.login(email, password) }

    private suspend fun completeAuthorization(
        activity: MainActivity,
        data: DataStore,
        state: MutableState<UiState>,
        profiles: MutableState<List<ServerProfile>>
    ) {
        // Returns at once for null, which includes the restart caused by clearing the code below.
        val code = activity.oauthCode.value ?: return
        // The code is cleared only once it is used: clearing it earlier would restart this effect.
        try {
            authenticate(data, state, profiles) { MobileAuth.exchange(code) }
        } finally {
            // Cleared in finally, so a failed or cancelled exchange does not leave the same code
            // to be tried again.
            activity.oauthCode.value = null
        }
    }

    private suspend fun authenticate(
        data: DataStore,
        state: MutableState<UiState>,
        profiles: MutableState<List<ServerProfile>>,
        session: suspend () -> MobileSession
    ) {
        state.value = state.value.copy(signingIn = true, error = "")
        var error = ""
        try {
            val account = session()
            // The session is saved first; ConfigUpdater is then built on the same store that now
            // holds the new endpoint and token.
            data.saveManager(account.endpoint, account.token, account.account)
            ConfigUpdater(data).update()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // The exception's own message is shown when it has one, otherwise a generic sign-in
            // error.
            error = cause.message ?: "Не удалось войти. Попробуйте ещё раз"
        } finally {
            state.value = state.value.copy(signingIn = false)
        }
        // reload runs on success and failure alike so the screen reflects whatever is stored; the
        // error is set afterwards, and a blank one clears any earlier message.
        reload(data, profiles, state)
        state.value = state.value.copy(error = error)
    }

    private suspend fun resumeSync(data: DataStore, state: MutableState<UiState>, profiles: MutableState<List<ServerProfile>>) {
        // This flag is also checked by the resume observer, so a resume during an update does not
        // start another.
        state.value = state.value.copy(updatingConfigurations = true)
        try {
            ConfigUpdater(data).update()
            reload(data, profiles, state)
        } catch (error: AccessDenied) {
            reload(data, profiles, state)
            state.value = state.value.copy(error = error.message.orEmpty())
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            reload(data, profiles, state)
            // Other failures keep the saved settings and only change the status text.
            state.value = state.value.copy(status = "Не удалось обновить настройки, используются сохранённые")
        } finally {
            state.value = state.value.copy(updatingConfigurations = false)
        }
    }

    /**
     * Status, error and busy are overwritten on each emission, so an error set elsewhere lasts
     * only until the service reports again.
     */
    private fun syncStatus(state: MutableState<UiState>, runtime: State<VpnStatus>) {
        val status = runtime.value
        state.value = state.value.copy(
            status = status.message,
            connected = status.connected,
            busy = status.busy,
            detail = status.detail,
            error = status.error,
            environment = status.environment,
            downloadBytes = status.downloadBytes,
            uploadBytes = status.uploadBytes,
            downloadSpeed = status.downloadSpeed,
            uploadSpeed = status.uploadSpeed
        )
    }

    private fun connectVpn(
        data: DataStore,
        activity: MainActivity,
        permission: ManagedActivityResultLauncher<Intent, ActivityResult>,
        state: MutableState<UiState>,
        profiles: MutableState<List<ServerProfile>>,
        pendingServerId: MutableState<String?>
    ) {
        // Without a selected server no consent is requested and only the error is shown.
        val id = state.value.selectedServerId ?: run {
            state.value = state.value.copy(error = "Нет сервера для подключения. Обновите конфигурации.")
            return
        }
        // prepare returns the system consent dialog when the user has not allowed the VPN yet.
        val consent = VpnService.prepare(activity)
        if (consent != null) {
            // The id is parked until the consent result returns through the launcher's callback.
            pendingServerId.value = id
            permission.launch(consent)
        } else {
            startConnection(state, id)
        }
    }

    private fun requestNotificationPermission(launcher: ManagedActivityResultLauncher<String, Boolean>, state: MutableState<UiState>) {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU) on, so older
        // versions are never prompted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && state.value.signedIn &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
