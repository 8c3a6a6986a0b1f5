/*
 * Composes the whole app UI: the Material theme and a full-size surface around SessionCrossfade,
 * which receives the state and every callback.
 */
package app.zallenix.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The app's screen: the sign-in or main screen of SessionCrossfade, in the Material theme.
 */
@Composable
fun ZallenixApp(
    state: UiState,
    onConnect: () -> Unit,
    onAuthenticate: (String, String) -> Unit,
    onSignOut: () -> Unit,
    onCreateAccount: () -> Unit,
    onResetPassword: () -> Unit,
    onContinueWithBrowser: (String) -> Unit,
    onDownloadUpdate: () -> Unit,
    onDiagnostics: () -> Unit,
) {
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            // The callback names are mapped here: onSignOut becomes onLogout, onAuthenticate
            // becomes onLogin, onDownloadUpdate becomes onOpenDownload, and the account and
            // browser actions become onRegister, onForgotPassword and onProvider. A
            // SessionCrossfade is built on each recomposition and its Content() composed.
            SessionCrossfade(
                state = state,
                onConnect = onConnect,
                onLogout = onSignOut,
                onOpenDownload = onDownloadUpdate,
                onOpenDiagnostics = onDiagnostics,
                onLogin = onAuthenticate,
                onRegister = onCreateAccount,
                onForgotPassword = onResetPassword,
                onProvider = onContinueWithBrowser,
            ).Content()
        }
    }
}
