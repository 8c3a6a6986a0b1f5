/*
 * Keeps the signed-in manager, the downloaded catalog and its lease in one private
 * SharedPreferences file, and each write is a committed edit wrapped in check, so a failed write
 * throws instead of passing silently. saveManager decides whether the stored catalog survives,
 * restoreUnchangedCatalog refills a reply that left out unchanged configurations, and
 * installManaged then stores that reply only if it still belongs to the current manager. The
 * readers (profiles, runtimePolicy, offlineAllowed, managedExpired) read the preferences on each
 * call, so they reflect the last commit.
 */
package app.zallenix

import android.content.Context
import android.os.SystemClock
import app.zallenix.core.Mode
import app.zallenix.core.OfflineLease
import app.zallenix.core.RuntimePolicy
import app.zallenix.core.ServerProfile
import org.json.JSONArray
import org.json.JSONObject

/**
 * The stored account, manager, catalog, policy and lease, in the app's "zallenix" preferences.
 */
class DataStore(private val context: Context) {
    private val preferences = context.getSharedPreferences("zallenix", Context.MODE_PRIVATE)

    /**
     * The catalog keys are removed in the same edit that stores the new URL and token, so both
     * changes land together. account falls back to "" when not passed, which overwrites any stored
     * label.
     */
    fun saveManager(url: String, token: String, account: String = "") {
        val edit = preferences.edit()
        // Another manager's catalog, policy and denial belong to the previous account.
        if (url to token != managerSettings()) CATALOG_KEYS.forEach(edit::remove)
        check(edit.putString("managerUrl", url).putString("managerToken", token).putString("account", account).commit())
    }

    fun managerUrl(): String = preferences.getString("managerUrl", "").orEmpty()
    fun managerToken(): String = preferences.getString("managerToken", "").orEmpty()
    fun managerSettings(): Pair<String, String> = managerUrl() to managerToken()
    fun accountLabel(): String = preferences.getString("account", "").orEmpty()
    fun managerEndpoints(): List<String> = listOf(managerUrl())
    fun managerSigningKey(): String = context.getString(R.string.manager_signing_key)
    fun rules(): String = preferences.getString("rules", "").orEmpty()

    fun cachedCatalogHash(): String = preferences.getString("catalogHash", "").orEmpty()

    /** A reply without configurations for the current hash means the stored ones still hold. */
    fun restoreUnchangedCatalog(payload: JSONObject): JSONObject {
        val stored = preferences.getString("configurations", null)
        // The payload is returned as is when it carries its own configurations, when nothing is
        // stored, or when its hash differs. For example, a stored hash equal to the reply's and no
        // configurations key puts the stored array into that same payload object.
        if (payload.has("configurations") || stored == null || payload.optString("catalogHash") != cachedCatalogHash()) {
            return payload
        }
        return payload.put("configurations", JSONArray(stored))
    }

    fun installManaged(payload: JSONObject, manager: Pair<String, String>): Int {
        // Everything is parsed before anything is stored, so a bad payload leaves the old state.
        val policy = payload.getJSONObject("runtimePolicy")
        // The parsed policy is discarded: the call only throws on an invalid policy before
        // anything is written.
        RuntimePolicy.parse(policy)
        val configurations = payload.getJSONArray("configurations")
        // Parsing every profile here makes a malformed entry or unknown mode throw now rather than
        // on a later profiles() call. The count is what the caller gets back.
        val count = parseProfiles(configurations).size
        // A reply obtained for a manager that has since been replaced is refused with
        // IllegalArgumentException instead of being stored under the new settings.
        require(manager == managerSettings())
        // A missing catalogHash, issuedAt or expiresAt throws while the edit is still being built,
        // so nothing is committed. downloadedAt is wall-clock seconds and downloadedElapsed is
        // elapsed-realtime milliseconds, the pair offlineAllowed compares later.
        check(
            preferences.edit()
                .putString("policy", policy.toString())
                .putString("configurations", configurations.toString())
                .putString("catalogHash", payload.getString("catalogHash"))
                .putLong("issuedAt", payload.getLong("issuedAt"))
                .putLong("expiresAt", payload.getLong("expiresAt"))
                .putLong("downloadedAt", System.currentTimeMillis() / 1000)
                .putLong("downloadedElapsed", SystemClock.elapsedRealtime())
                .remove("accessDenial")
                .commit()
        )
        return count
    }

    /**
     * Empty when no catalog is stored; the stored text is parsed again on each call.
     */
    fun profiles(): List<ServerProfile> =
        preferences.getString("configurations", null)?.let { parseProfiles(JSONArray(it)) }.orEmpty()

    fun runtimePolicy(): RuntimePolicy? = policyIdentity()?.let { RuntimePolicy.parse(JSONObject(it)) }

    fun requireRuntimePolicy(): RuntimePolicy =
        runtimePolicy() ?: error("Политика подключения не получена. Обновите конфигурации.")

    /** The stored policy text: it changes only when another policy is installed. */
    fun policyIdentity(): String? = preferences.getString("policy", null)

    fun offlineAllowed(): Boolean {
        // issuedAt is written only by installManaged and removed with the catalog, so without it
        // there is no lease to check.
        if (!preferences.contains("issuedAt")) return false
        // Milliseconds since the download by the boot clock; negative when that clock restarted
        // below the stored value.
        val elapsed = SystemClock.elapsedRealtime() - preferences.getLong("downloadedElapsed", 0)
        return OfflineLease.allowed(
            preferences.getLong("issuedAt", 0),
            preferences.getLong("expiresAt", 0),
            preferences.getLong("downloadedAt", 0),
            System.currentTimeMillis() / 1000,
            // The elapsed-realtime clock restarts at boot, so after a reboot it counts nothing.
            if (elapsed >= 0) elapsed / 1000 else null
        )
    }

    /**
     * With no stored catalog this is false, so only a stored catalog whose lease no longer allows
     * use counts as expired.
     */
    fun managedExpired(): Boolean = preferences.contains("configurations") && !offlineAllowed()

    fun accessDenial(): String? = preferences.getString("accessDenial", null)

    fun denyAccess(status: String) {
        check(preferences.edit().putString("accessDenial", status).commit())
    }

    fun signOut() {
        val deviceId = preferences.getString("deviceId", null)
        // Clears every key, manager and catalog included, but writes deviceId back in the same
        // edit so it outlives the account.
        check(preferences.edit().clear().apply { deviceId?.let { putString("deviceId", it) } }.commit())
    }

    /**
     * getString, getInt and getJSONObject throw on a missing field, and Mode.valueOf throws on an
     * unknown mode, so one bad entry fails the whole list.
     */
    private fun parseProfiles(items: JSONArray): List<ServerProfile> = (0 until items.length()).map {
        val item = items.getJSONObject(it)
        ServerProfile(
            item.getString("id"), item.getString("name"), item.getString("host"), item.getInt("port"),
            Mode.valueOf(item.getString("mode")), item.getString("source"), item.getString("groupId"),
            item.getJSONObject("options").toString()
        )
    }

    private companion object {
        /**
         * Everything tied to one manager's reply; the manager URL, token, account, rules and
         * deviceId are not in it.
         */
        val CATALOG_KEYS = listOf(
            "policy", "configurations", "catalogHash", "issuedAt", "expiresAt",
            "downloadedAt", "downloadedElapsed", "accessDenial"
        )
    }
}
