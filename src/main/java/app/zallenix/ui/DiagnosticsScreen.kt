/*
 * Shows a diagnostics screen. It collects the Diagnostics event lines as Compose state and renders
 * them in a selectable monospace block. Above the log it shows device info and fixed legends that
 * explain the numeric event, error, stage, probe and plan codes. Buttons copy a version-prefixed
 * report to the clipboard, clear the log, or invoke the caller's back callback.
 */
package app.zallenix.ui

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zallenix.core.Diagnostics

@Composable
fun DiagnosticsScreen(onBack: () -> Unit) {
    // collectAsState subscribes to Diagnostics.lines and recomposes this screen with each new list
    // it emits.
    val lines by Diagnostics.lines.collectAsState()
    val clipboard = LocalClipboardManager.current

    Text("Диагностика · 0.9.0", style = MaterialTheme.typography.titleLarge)
    // SUPPORTED_ABIS is joined with the default ", " separator, so a device reporting arm64-v8a
    // and armeabi-v7a shows "arm64-v8a, armeabi-v7a".
    Text("Android ${Build.VERSION.RELEASE} · ${Build.SUPPORTED_ABIS.joinToString()}", fontSize = 12.sp)
    // These legends are literal text, so any change to the codes Diagnostics records has to be
    // mirrored here by hand.
    Text(
        "3201 — создание ядра; 3202 — запуск ядра; 3210 — настройка TUN; " +
            "3211 — запрос TUN у Android; 3212 — Android не выдал TUN; " +
            "3220/3221 — начало/конец настройки монитора сети. ENGINE_REASON содержит только фиксированные категории ошибки, без исходного текста.",
        fontSize = 12.sp,
    )
    Text(
        "3001 — нет бинарника; 3002 — запуск процесса; 3003 — передача настроек; " +
            "3004 — процесс завершился; 3050 — все попытки не удались. " +
            "Этапы 3101–3106: подготовка, транспорт, конфигурация, VPN, интернет, мониторинг. " +
            "NATIVE_EXIT: 2 — конфигурация, 20 — DNS, 21 — сертификат, 22 — таймаут, 23 — ошибка upstream; другие значения — код ОС.",
        fontSize = 12.sp,
    )
    Text(
        "Последние 400 событий текущего запуска. Адреса, пароли, токены и сырые логи движков не записываются. " +
            "PROBE: 1 — ipify, 2 — 2ip, 3 — Яндекс, 4 — VK, 5 — Диск.",
        fontSize = 13.sp,
    )
    Text(
        "Ошибки: 2001 — TLS; 2002 — DNS; 2003 — таймаут; 2004 — соединение; 2005 — конфигурация; 2099 — прочая ошибка. PLAN: 0 — белые списки, 1 — qWDTT, 2 — обычная сеть, 3 — нет интернета, 4 — ручной режим.",
        fontSize = 12.sp,
    )

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        OutlinedButton(onClick = {
            clipboard.setText(AnnotatedString("Version 0.9.0\n${Diagnostics.report()}"))
        }) { Text("Скопировать всё") }
        TextButton(onClick = { Diagnostics.clear() }) { Text("Очистить") }
        TextButton(onClick = onBack) { Text("Назад") }
    }

    // Selection lets users copy parts of the log; an empty list shows a hint instead of blank
    // space.
    SelectionContainer {
        Text(
            if (lines.isEmpty()) "Событий пока нет. Попробуйте подключиться или проверить сеть."
            else lines.joinToString("\n"),
            modifier = Modifier.fillMaxWidth(),
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}
