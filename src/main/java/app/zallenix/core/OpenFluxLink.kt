package app.zallenix.core

import org.json.JSONObject

object OpenFluxLink {
    /**
     * The key-based transport reads this JSON on stdin; keys are snake_case like MailruLink's.
     */
    fun clientConfig(options: JSONObject): String {
        // Trimmed first, so a key of only spaces counts as empty.
        val token = options.getString("keyToken").trim()
        require(token.isNotEmpty()) { "OpenFlux: укажите ключ доступа" }
        // Only the key is sent; every other option is left out.
        return JSONObject().put("key_token", token).toString()
    }
}
