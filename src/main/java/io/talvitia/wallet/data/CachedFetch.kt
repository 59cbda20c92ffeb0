package io.talvitia.wallet.data

import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonObject

/**
 * stale-while-revalidate `load`. The disk-cached envelope is emitted to
 * [onCached] first, then the fresh fetch is stored and returned. A failed
 * fetch with a cached envelope resolves to [CachedFetch.Result] of the cache
 * (`fromCache = true`) instead of throwing; with no cache, the failure
 * propagates.
 */
object CachedFetch {
    class Result(val value: JsonObject, val fromCache: Boolean)

    suspend fun load(key: String, fetch: suspend () -> JsonObject, onCached: (JsonObject) -> Unit = {}): Result {
        val cached = ApiCache.get(key)
        // Runs before fetch starts, whatever the cached entry's age.
        cached?.let { onCached(it.value) }
        return try {
            fetch().also { ApiCache.put(key, it) }.let { Result(it, fromCache = false) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other Exception from fetch or the cache write falls back to the cached value.
            if (cached != null) Result(cached.value, fromCache = true) else throw e
        }
    }
}
