package app.zallenix

import android.content.Intent
import android.net.Uri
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.zallenix.config.MobileAuth
import app.zallenix.core.ServerProfile
import app.zallenix.core.SubscriptionLink
import app.zallenix.ui.ZallenixApp
import app.zallenix.ui.UiServer
import app.zallenix.ui.UiState
import app.zallenix.vpn.ZallenixVpnService
import app.zallenix.vpn.VpnStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val oauthCode = mutableStateOf<String?>(null)

    private fun acceptAuthIntent(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme == "zallenix" && uri.host == "auth") {
            oauthCode.value = uri.getQueryParameter("code")
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        acceptAuthIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        acceptAuthIntent(intent)
        enableEdgeToEdge()
        val data = DataStore(this)
        // Links opened with the app's scheme carry manager credentials to import
        intent?.dataString?.takeIf { it.startsWith("zallenix://") }?.let { link ->
            runCatching {
                val import = SubscriptionLink.parse(link)
                data.saveManager(import.first, import.second)
            }
        }
        setContent {
            val profiles = remember { mutableStateOf(emptyList<ServerProfile>()) }
            val diagnosticsVisible = rememberSaveable { mutableStateOf(false) }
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
            val pendingServerId = rememberSaveable { mutableStateOf<String?>(null) }
            val runtime = ZallenixVpnService.status.collectAsState()
            val scope = rememberCoroutineScope()
            val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
            LaunchedEffect(state.value.signedIn) { requestNotificationPermission(notificationPermission, state) }
            val permission = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                val id = pendingServerId.value
                pendingServerId.value = null
                if (result.resultCode == RESULT_OK && id != null) {
                    startConnection(state, id)
                } else {
                    state.value = state.value.copy(busy = false, error = "Разрешите подключение в системном окне Android")
                }
            }
            LaunchedEffect(Unit) { loadSettings(data, state, profiles) }
            LaunchedEffect(oauthCode.value) {
                completeAuthorization(this@MainActivity, data, state, profiles)
            }
            DisposableEffect(Unit) {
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
                onDispose { lifecycle.removeObserver(observer) }
            }
            LaunchedEffect(runtime.value) { syncStatus(state, runtime) }
            if (diagnosticsVisible.value) {
                MaterialTheme {
                    DiagnosticsContent(onBack = { diagnosticsVisible.value = false })
                }
                return@setContent
            }
            ZallenixApp(
                state = state.value,
                onConnect = { prepareAndConnect(scope, runtime, state, data, permission, profiles, pendingServerId) },
                onAuthenticate = { email, password -> if (!state.value.signingIn) scope.launch { signIn(email, password, data, state, profiles) } },
                onSignOut = {
                    if (runtime.value.connected || runtime.value.busy) {
                        startService(Intent(this, ZallenixVpnService::class.java).setAction("app.zallenix.STOP"))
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
            releaseUrl = policy?.takeIf { it.releaseVersion != "0.9.0" }?.releaseUrl.orEmpty(),
            servers = grouped,
            selectedServerId = selected,
            selectedMode = "auto",
            managerUrl = data.managerUrl(),
            managerToken = data.managerToken()
        )
    }

    private fun startConnection(state: MutableState<UiState>, id: String) {
        state.value = state.value.copy(busy = true, error = "")
        try {
            startForegroundService(
                Intent(this, ZallenixVpnService::class.java)
                    .setAction("app.zallenix.CONNECT")
                    .putExtra("id", id)
                    .putExtra("mode", "AUTO")
            )
        } catch (_: Exception) {
            state.value = state.value.copy(busy = false, error = "Не удалось запустить подключение. Попробуйте ещё раз.")
        }
    }

    private fun prepareAndConnect(
        scope: CoroutineScope,
        runtime: androidx.compose.runtime.State<VpnStatus>,
        state: MutableState<UiState>,
        data: DataStore,
        permission: ManagedActivityResultLauncher<Intent, ActivityResult>,
        profiles: MutableState<List<ServerProfile>>,
        pendingServerId: MutableState<String?>
    ) {
        if (runtime.value.connected || runtime.value.busy) {
            state.value = state.value.copy(busy = true)
            startService(Intent(this, ZallenixVpnService::class.java).setAction("app.zallenix.STOP"))
            return
        }
        scope.launch { connectVpn(data, this@MainActivity, permission, state, profiles, pendingServerId) }
    }

}
