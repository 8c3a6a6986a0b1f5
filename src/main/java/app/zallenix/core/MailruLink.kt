/*
 * Builds and reads import links for profiles whose traffic goes through a cloud.mail.ru public
 * document. link packs the document URL and key into snake_case JSON, Base64url-encodes it without
 * padding and appends it to an import URI. parse reads such JSON back into a ServerProfile whose
 * options use camelCase keys, and only after validate accepts them. clientConfig runs validate
 * again before turning the stored options back into the snake_case config the client expects.
 */
package app.zallenix.core

import java.net.URI
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

object MailruLink {
    fun link(url: String, key: String): String {
        // Nothing is checked here; only trimming happens, so a bad URL or short key is first
        // rejected when parse validates it.
        val data = JSONObject().put("mode", "manual").put("transport", "mailru").put("doc_url", url.trim()).put("encryption_key", key.trim()).put("codec", "batched")
        return "openflux://import?data=" + Base64.getUrlEncoder().withoutPadding().encodeToString(data.toString().toByteArray(Charsets.UTF_8))
    }
    fun parse(data: JSONObject, source: String): ServerProfile {
        require(data.getString("mode") == "manual")
        // A missing codec defaults to batched, the only value validate accepts.
        val options = JSONObject().put("transport", "mailru").put("url", data.getString("doc_url")).put("encryptionKey", data.getString("encryption_key")).put("codec", data.optString("codec", "batched"))
        validate(options)
        val name = data.optString("name", "OpenFlux · Mail.ru")
        require(name.isNotBlank() && name.length <= 120)
        // Host is empty and port is 0 because the endpoint lives entirely in options.
        return ServerProfile(UUID.randomUUID().toString(), name, "", 0, Mode.OPENFLUX, source, options = options.toString())
    }
    fun validate(options: JSONObject) {
        require(options.getString("transport") == "mailru" && !options.has("keyToken"))
        val url = URI(options.getString("url"))
        require(url.scheme == "https" && url.host == "cloud.mail.ru" && url.port == -1 && url.rawUserInfo == null && url.rawQuery == null && url.rawFragment == null && Regex("/public/[A-Za-z0-9_-]+/[A-Za-z0-9_-]+").matches(url.rawPath)) { "Mail.ru: нужна ссылка https://cloud.mail.ru/public/…/…" }
        // Length is counted in UTF-8 bytes after trimming, so 16 Cyrillic letters (2 bytes each)
        // give 32 and pass.
        val keyBytes = options.getString("encryptionKey").trim().toByteArray(Charsets.UTF_8).size
        require(keyBytes in 16..4096) { "Mail.ru: ключ шифрования должен содержать от 16 до 4096 байт" }
        // A legacyCodec flag set to true fails, even when codec is batched.
        require(options.optString("codec", "batched") == "batched" && !options.optBoolean("legacyCodec", false))
    }
    fun clientConfig(options: JSONObject, bootstrapDns: String): String {
        validate(options)
        return JSONObject().put("url", options.getString("url")).put("encryption_key", options.getString("encryptionKey").trim()).put("bootstrap_dns", bootstrapDns).toString()
    }
}
