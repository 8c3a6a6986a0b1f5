/*
 * Shows a Compose card with the current tunnel and direct DNS protocols, and a button that opens
 * an inline editor for both endpoints and a bootstrap address. The editor keeps draft values in
 * state seeded from the passed settings. On save it builds a DnsSettings object and calls
 * validate. Only when validation succeeds does it pass the result to onSave and close the editor;
 * otherwise the exception's message is shown. DnsEditor holds no state of its own and reports
 * protocol and address changes back to the caller's drafts through callbacks.
 */
package app.zallenix.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.zallenix.core.DnsEndpoint
import app.zallenix.core.DnsProtocol
import app.zallenix.core.DnsSettings

@Composable
fun DnsSettingsCard(
    settings: DnsSettings,
    onSave: (DnsSettings) -> Unit,
) {
    // Both flags use rememberSaveable, so whether the editor is open and whether the confirmation
    // is shown survive activity recreation.
    var open by rememberSaveable { mutableStateOf(false) }
    // Shown code only ever sets this to true, after a successful save, so the confirmation stays
    // visible even after the editor is reopened.
    var saved by rememberSaveable { mutableStateOf(false) }
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("DNS и конфиденциальность", style = MaterialTheme.typography.titleMedium)
            Text("Туннель: ${settings.remote.protocol.name} · Напрямую: ${settings.direct.protocol.name}")
            Text("Обычный DNS, DNS-over-HTTPS и DNS-over-TLS", style = MaterialTheme.typography.bodySmall)
            OutlinedButton(onClick = { open = true }) { Text("Настроить DNS") }
            if (saved) {
                Text("Сохранено. Применится при следующем подключении.", style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    // The drafts are remembered inside this branch, so they leave composition when the editor
    // closes. Cancelling therefore discards edits, and reopening seeds the drafts from settings
    // again.
    if (open) {
        var remoteProtocol by rememberSaveable { mutableStateOf(settings.remote.protocol) }
        var remoteAddress by rememberSaveable { mutableStateOf(settings.remote.address) }
        var directProtocol by rememberSaveable { mutableStateOf(settings.direct.protocol) }
        var directAddress by rememberSaveable { mutableStateOf(settings.direct.address) }
        var bootstrap by rememberSaveable { mutableStateOf(settings.bootstrap) }
        // Plain remember, unlike the drafts, so an error message is lost on recreation and reset
        // whenever the editor closes.
        var error by remember { mutableStateOf<String?>(null) }
        OutlinedCard(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Настройки DNS", style = MaterialTheme.typography.titleLarge)
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The lambdas write straight into this function's drafts, which is what makes
                    // the chips and text fields update on recomposition.
                    DnsEditor("Через туннель", remoteProtocol, remoteAddress, { remoteProtocol = it }, { remoteAddress = it })
                    DnsEditor("Для прямых сайтов", directProtocol, directAddress, { directProtocol = it }, { directAddress = it })
                    OutlinedTextField(
                        bootstrap,
                        { bootstrap = it },
                        label = { Text("Bootstrap IP или хост:порт") },
                        singleLine = true,
                    )
                    Text(
                        "Bootstrap — обычный DNS напрямую для адресов VPN и DNS-серверов. Проверка доступности сети использует системный DNS.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        "DoH/DoT проверяют сертификат. При ошибке перехода на обычный DNS нет. UDP через туннель требует поддержки UDP у сервера.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = { open = false }) { Text("Отмена") }
                    TextButton(
                        onClick = {
                            try {
                                // Arguments are positional in the order remote, direct, bootstrap,
                                // so they must match the DnsSettings constructor order.
                                val next = DnsSettings(
                                    DnsEndpoint(remoteProtocol, remoteAddress),
                                    DnsEndpoint(directProtocol, directAddress),
                                    bootstrap,
                                )
                                // Validating before onSave means a rejected draft never reaches
                                // the caller, and the editor stays open with the drafts intact.
                                next.validate()
                                onSave(next)
                                saved = true
                                open = false
                            } catch (cause: Exception) {
                                // Any Exception is caught here, and a null message falls back to
                                // the generic text. The error stays on screen until a later save
                                // replaces it or closes the editor.
                                error = cause.message ?: "Не удалось сохранить DNS"
                            }
                        },
                    ) { Text("Сохранить") }
                }
            }
        }
    }
}

@Composable
private fun DnsEditor(
    title: String,
    protocol: DnsProtocol,
    address: String,
    onProtocol: (DnsProtocol) -> Unit,
    onAddress: (String) -> Unit,
) {
    Text(title, style = MaterialTheme.typography.titleSmall)
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Adds one chip per enum entry, in declaration order. A chip shows as selected only when
        // it equals protocol, so the highlight moves only after the caller updates its state.
        DnsProtocol.entries.forEach {
            FilterChip(selected = protocol == it, onClick = { onProtocol(it) }, label = { Text(it.name) })
        }
    }
    // The label changes with the protocol, because DoH takes an HTTPS URL while the other
    // protocols take a host and port.
    OutlinedTextField(
        address,
        onAddress,
        Modifier.fillMaxWidth(),
        label = { Text(if (protocol == DnsProtocol.DoH) "HTTPS-адрес DoH" else "Адрес DNS и порт") },
        singleLine = true,
    )
    Text(
        when (protocol) {
            DnsProtocol.DoH -> "Например: https://cloudflare-dns.com/dns-query"
            // Any protocol other than DoH and DoT falls through to the else hint, which shows both
            // IPv4 and bracketed IPv6 host:port forms.
            DnsProtocol.DoT -> "Например: one.one.one.one:853"
            else -> "Например: 1.1.1.1:53 или [2606:4700:4700::1111]:53"
        },
        style = MaterialTheme.typography.bodySmall,
    )
}
