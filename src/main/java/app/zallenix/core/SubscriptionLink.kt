package app.zallenix.core

import java.net.URI
import java.net.URLDecoder

object SubscriptionLink {
    fun parse(raw: String): Pair<String, String> {
        try {
            require(raw.length <= 8192); val uri = URI(raw.trim()); require(uri.scheme == "zallenix" && uri.host == "subscription" && uri.fragment == null)
            // Requires exactly two pairs whose keys are url and token, so a repeated or extra key
            // fails.
            val items = uri.rawQuery.split('&').map { it.split('=', limit = 2) }; require(items.size == 2 && items.all { it.size == 2 } && items.map { it[0] }.toSet() == setOf("url", "token"))
            val values = items.associate { it[0] to URLDecoder.decode(it[1], "UTF-8") }
            val url = values.getValue("url"); require(url == "https://subscriptions.example/api/v1/device/configurations")
            val token = values.getValue("token"); require(Regex("[a-f0-9]{64}").matches(token))
            return url to token
        } catch (_: Exception) { throw IllegalArgumentException("Неверная ссылка подписки Zallenix") }
    }
}
