/*
 * Signs a mobile client in against one fixed HTTPS origin and turns the server's JSON reply into a
 * MobileSession. login takes an email and password, and exchange takes a one-time code. Both run
 * on the IO dispatcher, add the app version to a JSON body, send it through post and pass the
 * parsed reply to session for checking. providers and authorizeUrl accept the same four provider
 * ids. Bad input and non-200 replies surface as IllegalArgumentException.
 */
package app.zallenix.config

import app.zallenix.BuildConfig
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object MobileAuth {
    private const val ORIGIN = "https://login.example"

    suspend fun login(email: String, password: String): MobileSession = withContext(Dispatchers.IO) {
        // Blank fields fail here before any network call, with the same exception type that post
        // uses for HTTP errors.
        require(email.isNotBlank() && password.isNotBlank()) { "Введите почту и пароль" }
        // Only the email is trimmed, so the password is sent exactly as typed.
        val body = JSONObject()
            .put("email", email.trim())
            .put("password", password)
            .put("appVersion", BuildConfig.VERSION_NAME)
        session(post("/api/v3/mobile/login", body))
    }

    suspend fun exchange(code: String): MobileSession = withContext(Dispatchers.IO) {
        // Only exactly 64 lowercase hex characters pass, so uppercase or truncated codes are
        // rejected before any request.
        require(code.matches(Regex("[a-f0-9]{64}"))) { "Неверный код входа" }
        val body = JSONObject().put("code", code).put("appVersion", BuildConfig.VERSION_NAME)
        session(post("/api/v3/mobile/exchange", body))
    }

    /** Список включённых входов (telegram, yandex, mail, google). */
    suspend fun providers(): Set<String> = withContext(Dispatchers.IO) {
        val connection = URL("$ORIGIN/api/v3/mobile/providers").openConnection() as HttpsURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            // A 3xx reply is not followed, so it fails the 200 check below.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            require(connection.responseCode == 200)
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            // Unknown ids are dropped and duplicates collapse, so the result holds only ids that
            // authorizeUrl accepts.
            val ids = JSONObject(text).getJSONArray("providers")
            (0 until ids.length()).map { ids.getString(it) }
                .filter { it in setOf("telegram", "yandex", "mail", "google") }.toSet()
        } finally {
            connection.disconnect()
        }
    }

    /** Адрес входа через внешнего провайдера. */
    fun authorizeUrl(provider: String): String {
        require(provider in setOf("telegram", "yandex", "mail", "google"))
        return "$ORIGIN/auth/$provider?mobile=1"
    }

    private fun post(path: String, json: JSONObject): JSONObject {
        val connection = URL(ORIGIN + path).openConnection() as HttpsURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.instanceFollowRedirects = false
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            val bytes = json.toString().toByteArray(Charsets.UTF_8)
            // The length is the UTF-8 byte count, which differs from the string length for
            // Cyrillic or other non-ASCII input.
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }
            val code = connection.responseCode
            if (code != 200) {
                throw IllegalArgumentException(when (code) {
                    // A 401 means an expired code on the exchange path and wrong credentials on
                    // the login path.
                    401 -> if (path.endsWith("/exchange")) "Ссылка быстрого входа истекла. Попробуйте ещё раз" else "Неверная почта или пароль"
                    403 -> "Доступ к аккаунту пока не активен"
                    429 -> "Слишком много попыток. Подождите минуту"
                    else -> "Не удалось войти. Попробуйте ещё раз"
                })
            }
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            // The limit counts characters only after the whole body has been read, so 16 * 1024
            // allows 16384 characters.
            require(text.length <= 16 * 1024)
            return JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }

    private fun session(json: JSONObject): MobileSession {
        val endpoint = json.getString("endpoint")
        ConfigUpdater.validateUrl(endpoint)
        val token = json.getString("token")
        require(token.matches(Regex("[a-f0-9]{64}")))
        // A missing endpoint or token throws JSONException from getString, while a missing account
        // falls back to the default from optString.
        return MobileSession(endpoint, token, json.optString("account"))
    }
}
