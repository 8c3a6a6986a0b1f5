package app.zallenix

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import app.zallenix.stubs.ManagerStandIn
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Drives MainActivity as a person does, against the stand-in servers. */
abstract class JobTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    val app: Application = ApplicationProvider.getApplicationContext()
    lateinit var activity: ActivityController<MainActivity>

    @After
    fun finish() {
        // Hosts made unreachable by one test are cleared so they don't carry into the next.
        ManagerStandIn.unreachable.clear()
        // Some tests never launch, so the lateinit field is checked before use.
        if (::activity.isInitialized) activity.pause().stop().destroy()
    }

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)) {
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    fun waitFor(text: String, timeout: Long = 20_000) = compose.waitUntil(timeout) {
        // Matches substrings, so a longer text that contains the wanted one counts.
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Scrolls first because the screens sit in verticalScroll columns and the target may be off
     * screen.
     */
    fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    fun signIn(email: String = "user@zallenix.example", password: String = "correct-horse") {
        if (!::activity.isInitialized) launch()
        compose.onNodeWithText("Почта").performTextInput(email)
        compose.onNodeWithText("Пароль").performTextInput(password)
        click("Войти")
    }

    fun nextActivity(): Intent = shadowOf(app).nextStartedActivity

    companion object {
        val activeToken: String = JSONObject(File("stubs/manager/data.json").readText())
            .getJSONArray("accounts").getJSONObject(0).getString("token")
    }
}
