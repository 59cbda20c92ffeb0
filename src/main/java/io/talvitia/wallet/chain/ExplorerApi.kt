/*
 * Fetches JSON objects from a block-explorer REST backend. Each public method builds a path, with
 * optional query filters where it takes them, and hands it to the private get. That method runs
 * the blocking OkHttp call on the IO dispatcher inside retryIo, turns non-success responses into
 * ChainError and parses the body as a JSON object. The companion keeps one instance per base-URL
 * key in a shared concurrent map.
 */
package io.talvitia.wallet.chain

import io.talvitia.wallet.core.Http
import io.talvitia.wallet.core.retryIo
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Read-only client for the block-explorer backend.
 */
class ExplorerApi(private val baseUrl: String) {
    private val client: OkHttpClient = Http.client
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun status(): JsonObject = get("/status")

    /**
     * An empty user or status leaves that filter out; for example intents(user = "a") requests
     * "/intents?page=1&limit=50&user=a".
     */
    suspend fun intents(user: String = "", page: Int = 1, limit: Int = 50, status: String = ""): JsonObject {
        val p = buildString {
            append("/intents?page=$page&limit=$limit")
            if (user.isNotEmpty()) append("&user=$user")
            if (status.isNotEmpty()) append("&status=$status")
        }
        return get(p)
    }

    suspend fun intent(intentId: String): JsonObject = get("/intents/$intentId")

    suspend fun intentShards(intentId: String): JsonObject =
        get("/intents/$intentId/shards")

    suspend fun txs(address: String = "", page: Int = 1, type: String = ""): JsonObject {
        val p = buildString {
            append("/txs?page=$page")
            if (address.isNotEmpty()) append("&address=$address")
            if (type.isNotEmpty()) append("&type=$type")
        }
        return get(p)
    }

    suspend fun validators(): JsonObject = get("/validators")
    suspend fun miners(): JsonObject = get("/miners")

    /** Explorer snapshot of an account. */
    suspend fun account(address: String): JsonObject = get("/accounts/$address")

    /**
     * Dispatchers.IO keeps the blocking execute() off the caller's thread.
     */
    private suspend fun get(path: String): JsonObject = withContext(Dispatchers.IO) {
        retryIo(3) {
            val req = Request.Builder().url(baseUrl.trimEnd(*charArrayOf()) + path).get().build()
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string() ?: ""
                if (!resp.isSuccessful) throw ChainError("HTTP ${resp.code}: $body", resp.code)
                // An empty successful body becomes an empty object, while a body that is valid
                // JSON but not an object makes jsonObject throw.
                json.parseToJsonElement(body.ifEmpty { "{}" }).jsonObject
            }
        }
    }

    companion object {
        private val cache = ConcurrentHashMap<String, ExplorerApi>()

        /** One cached client per base URL. */
        fun forBaseUrl(url: String): ExplorerApi {
            val key = url.trimEnd(*charArrayOf())
            // Repeated calls with the same key get the instance already held in the map.
            return cache.getOrPut(key) { ExplorerApi(key) }
        }
    }
}
