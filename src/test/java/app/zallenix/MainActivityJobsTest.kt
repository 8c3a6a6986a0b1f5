/*
 * Exercises MainActivity as a user would: the sign-in options, email and link sign-in, the update
 * offer, the denial message and the diagnostics screen. Outgoing activities are read from
 * Robolectric's started-activity queue. A return into the app is simulated by launching a fresh
 * activity with the incoming intent.
 */
package app.zallenix

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.zallenix.core.Diagnostics
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityJobsTest : JobTest() {
    @Test
    fun signedOutOffersProvidersAndTheBrowserSignsIn() {
        launch()
        waitFor("Войти через Telegram")
        click("Создать аккаунт")
        // Each nextActivity call takes the next recorded start, so taps and checks must alternate
        // in this order.
        assertEquals("https://accounts.example/register", nextActivity().dataString)
        click("Забыли пароль?")
        assertEquals("https://accounts.example/forgot-password", nextActivity().dataString)

        click("Войти через Telegram")
        val browser = nextActivity()
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The browser follows the sign-in page to its redirect, which opens the app.
        val page = URL(browser.dataString).openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header, the link back into the app, can be
        // read.
        page.instanceFollowRedirects = false
        val back = Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")))
        // The first activity is torn down before the link arrives, so sign-in has to complete in a
        // new activity.
        activity.pause().stop().destroy()
        launch(back)
        waitFor("Настройки актуальны")
    }

    @Test
    fun blankFieldsAndWrongPasswordShowTheirMessages() {
        launch()
        // Taps the sign-in button with both fields still empty.
        click("Войти")
        waitFor("Введите почту и пароль")
        // Reuses the activity launched above, since signIn only launches when none exists.
        signIn(password = "wrong-horse")
        waitFor("Неверная почта или пароль")
    }

    @Test
    fun emailSignInListsTheServerOffersTheUpdateAndSignsOut() {
        signIn()
        waitFor("Настройки актуальны")
        waitFor("✓ Доступ")
        click("Скачать версию 0.9.1")
        assertEquals("https://downloads.example/zallenix-0.9.1.apk", nextActivity().dataString)
        click("Выйти")
        waitFor("Войти через Telegram")
        // Sign-out cleared the stored manager token.
        assertEquals("", DataStore(app).managerToken())
    }

    @Test
    fun subscriptionLinkSignsIn() {
        val token = activeToken
        val url = "https://subscriptions.example/api/v1/device/configurations"
        // The configuration URL is encoded into the query so its own slashes and colon don't break
        // the link.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("zallenix://subscription?url=${Uri.encode(url)}&token=$token")))
        waitFor("Настройки актуальны")
        // Turning the screen recreates the activity with the same link: signing out still holds.
        click("Выйти")
        activity.recreate()
        assertEquals("", DataStore(app).managerToken())
        waitFor("Войти через Telegram")
    }

    @Test
    fun expiredAccountShowsTheDenial() {
        signIn("expired@zallenix.example", "old-horse")
        waitFor("Срок доступа закончился. Продлите тариф в кабинете.")
    }

    @Test
    fun diagnosticsListsCopiesClearsAndGoesBack() {
        // A manager saved before launch opens the main screen directly, and the REVOKED event is
        // recorded beforehand so the list isn't empty.
        DataStore(app).saveManager("https://subscriptions.example/api/v1/device/configurations", activeToken)
        Diagnostics.record(Diagnostics.Event.REVOKED)
        launch()
        click("Диагностика")
        waitFor("REVOKED")
        click("Скопировать всё")
        val copied = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // The copy starts with the version line and the diagnostics title, and it includes the
        // recorded event.
        assertTrue(copied.startsWith("Version 0.9.0\nZallenix diagnostics") && "REVOKED" in copied)
        click("Очистить")
        waitFor("Событий пока нет")
        click("Назад")
        waitFor("Подключить")
    }
}
