package app.zallenix.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.zallenix.core.DnsEndpoint
import app.zallenix.core.DnsProtocol
import app.zallenix.core.DnsSettings
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class DnsSettingsCardTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun onlyAValidDraftIsSaved() {
        val saved = mutableListOf<DnsSettings>()
        val current = DnsSettings(DnsEndpoint(DnsProtocol.DoH, "https://dns.example"), DnsEndpoint(DnsProtocol.UDP, "192.0.2.53"), "192.0.2.53")
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        // The card's caller places it in a scrolling column, as a screen would.
        activity.get().setContent { Column(Modifier.verticalScroll(rememberScrollState())) { DnsSettingsCard(current, onSave = { saved += it }) } }
        compose.onNodeWithText("Настроить DNS").performClick()
        compose.onNodeWithText("Bootstrap IP или хост:порт").performTextReplacement("dns.example")
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        compose.onNodeWithText("Bootstrap DNS: укажите IP-адрес без порта").assertExists()
        compose.onNodeWithText("Настройки DNS").assertExists()
        assertEquals(emptyList<DnsSettings>(), saved)

        compose.onNodeWithText("Bootstrap IP или хост:порт").performTextReplacement("192.0.2.1")
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        assertEquals(listOf(current.copy(bootstrap = "192.0.2.1")), saved)
        compose.onNodeWithText("Сохранено. Применится при следующем подключении.").assertExists()
        assertEquals(0, compose.onAllNodesWithText("Настройки DNS").fetchSemanticsNodes().size)
        activity.pause().stop().destroy()
    }
}
