package io.talvitia.wallet.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Small on-disk stale-while-revalidate cache for JSON API responses.
 *
 * Each entry is stored as an envelope holding the write time (`at`) and the
 * response (`v`), so a cached entry survives process death. Plain
 * SharedPreferences keeps this dependency-free; the store is bounded to
 * [MAX_ENTRIES] keys (oldest pruned on write).
 */
object ApiCache {
    private const val PREFS = "talvitia_api_cache"
    private const val MAX_ENTRIES = 400

    data class Entry(val at: Long, val value: JsonObject)

    @Volatile private var prefs: SharedPreferences? = null
    private val json = Json { ignoreUnknownKeys = true }

    fun init(context: Context) {
        // Double-checked init. @Volatile lets the unlocked read see the published prefs. Until
        // init runs, get returns null and put is ignored.
        if (prefs == null) synchronized(this) {
            if (prefs == null) prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        }
    }

    fun get(key: String): Entry? {
        val p = prefs ?: return null
        val raw = p.getString(key, null) ?: return null
        return runCatching {
            val env = json.parseToJsonElement(raw) as? JsonObject ?: return null
            // A missing or unparsable time becomes 0, so such entries are pruned first.
            val at = env["at"]?.toString()?.toLongOrNull() ?: 0L
            val v = env["v"] as? JsonObject ?: return null
            Entry(at, v)
        }.getOrNull()
    }

    fun put(key: String, value: JsonObject) {
        val p = prefs ?: return
        val env = JsonObject(linkedMapOf("at" to JsonPrimitive(System.currentTimeMillis()), "v" to value))
        p.edit().putString(key, env.toString()).apply()
        pruneIfNeeded(p)
    }

    fun clear() {
        prefs?.edit()?.clear()?.apply()
    }

    private fun pruneIfNeeded(p: SharedPreferences) {
        val all = p.all
        // The new entry is already counted here. At 401 keys, only the single oldest entry is
        // removed.
        if (all.size <= MAX_ENTRIES) return
        val drop = all.map { (k, v) ->
            val at = runCatching { (json.parseToJsonElement(v as String) as? JsonObject)?.get("at")?.toString()?.toLongOrNull() }.getOrNull() ?: 0L
            k to at
        }.sortedBy { it.second }.take(all.size - MAX_ENTRIES)
        p.edit().apply { drop.forEach { remove(it.first) } }.apply()
    }
}
