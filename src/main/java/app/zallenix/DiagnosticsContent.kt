/*
 * Wraps DiagnosticsScreen in a full-screen, scrollable column that keeps clear of the system bars.
 */
package app.zallenix

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.zallenix.ui.DiagnosticsScreen

/** The layout and scrolling that DiagnosticsScreen leaves to its caller. */
@Composable
fun DiagnosticsContent(onBack: () -> Unit) {
    // Padding comes after verticalScroll, so the 16dp margin scrolls with the content; items are
    // spaced 8dp apart.
    Column(
        Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        DiagnosticsScreen(onBack)
    }
}
