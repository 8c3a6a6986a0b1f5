package app.zallenix

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun signedOutOpensSignInAndBlankFieldsAreRefused() {
        compose.onNodeWithText("Почта").assertExists()
        compose.onNodeWithText("Войти").performClick()
        compose.waitUntil(5_000) {
            compose.onAllNodesWithText("Введите почту и пароль").fetchSemanticsNodes().isNotEmpty()
        }
    }
}
