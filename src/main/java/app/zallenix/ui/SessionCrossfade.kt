/*
 * Shows either the signed-in main screen or the login screen, with a crossfade between them that
 * depends on the session flag. The class holds the shared UiState and every callback. Content
 * hands the connect, logout, download and diagnostics actions to MainScreen, and the login,
 * register, forgot-password and provider actions to LoginScreen.
 */
package app.zallenix.ui

import androidx.compose.animation.Crossfade
import androidx.compose.runtime.Composable

class SessionCrossfade(
    private val state: UiState,
    private val onConnect: () -> Unit,
    private val onLogout: () -> Unit,
    private val onOpenDownload: () -> Unit,
    private val onOpenDiagnostics: () -> Unit,
    private val onLogin: (String, String) -> Unit,
    private val onRegister: () -> Unit,
    private val onForgotPassword: () -> Unit,
    private val onProvider: (String) -> Unit,
) {
    @Composable
    fun Content() {
        // Because targetState is a Boolean, the fade runs only when signedIn flips, such as from
        // false to true after a login.
        Crossfade(
            targetState = state.signedIn,
            label = "session",
        ) { signedIn ->
            if (signedIn) {
                MainScreen(
                    state = state,
                    onConnect = onConnect,
                    onLogout = onLogout,
                    onOpenDownload = onOpenDownload,
                    onOpenDiagnostics = onOpenDiagnostics,
                )
            } else {
                LoginScreen(
                    state = state,
                    onLogin = onLogin,
                    onRegister = onRegister,
                    onForgotPassword = onForgotPassword,
                    onProvider = onProvider,
                )
            }
        }
    }
}
