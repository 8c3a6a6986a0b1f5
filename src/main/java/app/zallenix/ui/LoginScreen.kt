/*
 * Draws the sign-in form and hands each user action out through its callbacks, holding only the
 * typed email and password itself. The error text, the signing-in flag and the provider list all
 * come from UiState, so the caller changes the screen by changing that state.
 */
package app.zallenix.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Maps provider ids to display names; an id missing from this map is shown as the raw id on its
 * button.
 */
private val providerNames = mapOf("telegram" to "Telegram", "yandex" to "Яндекс", "mail" to "Mail.ru", "google" to "Google")

@Composable
fun LoginScreen(
    state: UiState,
    onLogin: (String, String) -> Unit,
    onRegister: () -> Unit,
    onForgotPassword: () -> Unit,
    onProvider: (String) -> Unit,
) {
    // rememberSaveable keeps what was typed across activity recreation, such as a rotation.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Zallenix", style = MaterialTheme.typography.headlineMedium)
        Text("Войдите, чтобы получить настройки подключения")
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Почта") }, singleLine = true)
        // The text is only masked on screen; the state still holds the plain text that goes to
        // onLogin.
        OutlinedTextField(
            password,
            { password = it },
            Modifier.fillMaxWidth(),
            label = { Text("Пароль") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        if (state.error.isNotBlank()) Text(state.error, color = MaterialTheme.colorScheme.error)
        // Disabled while signingIn is set, so repeated taps don't start a second login. The fields
        // go out untrimmed, and blank values are not checked here.
        Button(onClick = { onLogin(email, password) }, Modifier.fillMaxWidth(), enabled = !state.signingIn) {
            Text(if (state.signingIn) "Входим…" else "Войти")
        }
        // One button per provider, in the order the state lists them; an empty list shows none.
        state.providers.forEach { provider ->
            OutlinedButton(onClick = { onProvider(provider) }, Modifier.fillMaxWidth()) {
                Text("Войти через ${providerNames[provider] ?: provider}")
            }
        }
        // Both links only call their callbacks; what opens is up to the caller.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onRegister) { Text("Создать аккаунт") }
            TextButton(onClick = onForgotPassword) { Text("Забыли пароль?") }
        }
    }
}
