/*
 * Renders the main screen purely from UiState: account, status, optional detail and error, the
 * server list, traffic counters and an update offer. It keeps no state of its own, and every
 * button only calls a callback, so what a tap does depends on the caller reading the same state.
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
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun MainScreen(
    state: UiState,
    onConnect: () -> Unit,
    onLogout: () -> Unit,
    onOpenDownload: () -> Unit,
    onOpenDiagnostics: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Zallenix", style = MaterialTheme.typography.headlineMedium)
        if (state.accountEmail.isNotBlank()) Text(state.accountEmail, style = MaterialTheme.typography.bodySmall)
        Text(state.status, style = MaterialTheme.typography.titleMedium)
        if (state.detail.isNotBlank()) Text(state.detail)
        if (state.error.isNotBlank()) Text(state.error, color = MaterialTheme.colorScheme.error)
        // Each server is a card; the one whose id equals selectedServerId gets a check mark before
        // its name.
        state.servers.forEach { server ->
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text((if (server.id == state.selectedServerId) "✓ " else "") + server.name)
                    Text(server.subtitle, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // busy is checked before connected, so while busy the button reads Stop even if connected.
        // All three labels call the same onConnect.
        Button(onClick = onConnect, Modifier.fillMaxWidth()) {
            Text(
                when {
                    state.busy -> "Остановить"
                    state.connected -> "Отключить"
                    else -> "Подключить"
                }
            )
        }
        if (state.connected) {
            // Integer division truncates: 1536 bytes shows as 1 KB, and anything under 1024 shows
            // as 0.
            Text("Получено ${state.downloadBytes / 1024} КБ (${state.downloadSpeed / 1024} КБ/с) · " +
                "отправлено ${state.uploadBytes / 1024} КБ (${state.uploadSpeed / 1024} КБ/с)")
        }
        // Offered only when releaseUrl is non-blank; the label uses releaseVersion, which is not
        // checked here.
        if (state.releaseUrl.isNotBlank()) {
            OutlinedButton(onClick = onOpenDownload) { Text("Скачать версию ${state.releaseVersion}") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onOpenDiagnostics) { Text("Диагностика") }
            TextButton(onClick = onLogout) { Text("Выйти") }
        }
    }
}
