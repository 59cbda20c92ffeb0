package io.talvitia.wallet.chain

import io.talvitia.wallet.core.Http
import io.talvitia.wallet.core.retryIo
import io.talvitia.wallet.crypto.Crypto
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.*
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * JSON client for the chain's HTTP API.
 */
class ChainApi(private val baseUrl: String) {

    private val client = Http.client
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun getStatus(): JsonObject = get("/status")
    suspend fun getAccount(address: String): JsonObject = get("/accounts/$address")
    suspend fun getFeeMarket(): JsonObject = get("/fee-market")

    /**
     * Current storage-miner count from GET /miners. Reads the size of the
     * "miners" array, falling back to a "count" field. Returns -1 on any
     * failure. An empty-but-successful miners array is a real "no miners yet"
     * answer (0), preserved here instead of treated as a fetch failure.
     */
    suspend fun getStorageMinerCount(): Int = withContext(Dispatchers.IO) {
        runCatching {
            retryIo(2) {
                val req = Request.Builder().url(baseUrl.trimEnd('/') + "/miners").get().build()
                client.newCall(req).execute().use { resp ->
                    val data = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) return@retryIo -1
                    runCatching {
                        val obj = json.parseToJsonElement(data).jsonObject
                        obj["miners"]?.jsonArray?.size
                            ?: obj["count"]?.jsonPrimitive?.int
                        ?: -1
                    }.getOrDefault(-1)
                }
            }
        }.getOrDefault(-1)
    }

    suspend fun getAgentKeys(master: String): JsonObject = get("/agent-keys?master=$master")
    suspend fun getAccountTokens(address: String): JsonObject = get("/accounts/$address/tokens")
    suspend fun getAccountTxs(address: String, limit: Int = 100): JsonObject =
        get("/accounts/$address/txs?limit=$limit")

    suspend fun getEvents(address: String, limit: Int = 20, type: String = ""): JsonObject =
        get("/events?address=$address&limit=$limit" + if (type.isNotEmpty()) "&type=$type" else "")

    data class EventsPage(val events: List<JsonObject>, val hasMore: Boolean, val nextCursor: Long)

    /**
     * Paginated history read from {events,has_more,next_cursor}.
     * Pass [beforeEventId] for the next older page.
     */
    suspend fun getEventsPage(
        address: String,
        limit: Int = 50,
        type: String = "",
        beforeEventId: Long = 0,
    ): EventsPage = withContext(Dispatchers.IO) {
        val q = buildString {
            append("/events?address=$address&limit=$limit")
            if (type.isNotEmpty()) append("&type=$type")
            if (beforeEventId > 0) append("&before_event_id=$beforeEventId")
        }
        val o = get(q)
        EventsPage(
            events = o.objArray("events"),
            hasMore = o["has_more"]?.toString() == "true",
            nextCursor = o.longOrZero("next_cursor"),
        )
    }
    suspend fun getIntent(intentId: String): JsonObject = get("/intents/$intentId")
    suspend fun listUserIntents(user: String): JsonObject = get("/user-intents?user=$user")

    suspend fun getHealth(): JsonObject = get("/health")

    suspend fun getConsensus(): JsonObject = get("/consensus")

    suspend fun getConsensusVotes(
        height: Long = 0,
        round: Long = 0,
        type: String = "",
    ): JsonObject {
        val params = mutableListOf<String>()
        if (height > 0) params.add("height=$height")
        if (round > 0) params.add("round=$round")
        if (type.isNotEmpty()) params.add("type=$type")
        val q = if (params.isEmpty()) "/consensus/votes" else "/consensus/votes?${params.joinToString("&")}"
        return get(q)
    }

    suspend fun getMempool(): JsonObject = get("/mempool")

    suspend fun getPeers(): JsonObject = get("/peers")
    suspend fun getUpgradePlan(): JsonObject = get("/upgrade")
    suspend fun getValidators(): JsonObject = get("/validators")
    suspend fun getValidator(address: String): JsonObject = get("/validators/$address")
    suspend fun getMyDelegations(address: String): JsonObject =
        get("/validators/delegations?delegator=$address")

    suspend fun getUnbonding(address: String): JsonObject =
        get("/validators/unbonding?delegator=$address")

    suspend fun listStorageMiners(): JsonObject = get("/miners")
    suspend fun getMinerStats(address: String): JsonObject = get("/miners/$address")
    suspend fun getMinerShards(address: String): JsonObject = get("/miners/$address/shards")
    suspend fun getStorageProviders(intentId: String = ""): JsonObject =
        get("/storage/providers" + if (intentId.isNotEmpty()) "?intent=$intentId" else "")
    suspend fun getIntentHealth(intentId: String): JsonObject =
        get("/intents/$intentId/health")
    suspend fun getIntentShards(intentId: String): JsonObject =
        get("/intents/$intentId/shards")
    suspend fun listDeleteTasks(intentId: String = ""): JsonObject =
        get("/intents/delete-tasks" + if (intentId.isNotEmpty()) "?intent=$intentId" else "")
    suspend fun getGovernanceProposals(status: String = ""): JsonObject =
        get("/governance/proposals" + if (status.isNotEmpty()) "?status=$status" else "")

    suspend fun getGovernanceOperators(): JsonObject = get("/governance/operators")
    suspend fun getGovernanceBlacklist(): JsonObject = get("/governance/blacklist")
    suspend fun getGovernanceDirectActions(): JsonObject = get("/governance/direct-actions")
    suspend fun listUserCollections(user: String): JsonObject = get("/user-collections?user=$user")
    suspend fun getCollection(collectionId: String): JsonObject = get("/collections/$collectionId")
    suspend fun getCollectionRecords(collectionId: String): JsonObject = get("/collections/$collectionId/records")

    /**
     * Relative paths resolve against [baseUrl]; absolute URLs are used verbatim.
     */
    suspend fun post(path: String, body: String): JsonObject = withContext(Dispatchers.IO) {
        val url = resolve(path)
        val req = Request.Builder()
            .url(url)
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        client.newCall(req).execute().use { resp ->
            val data = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw ChainError("HTTP ${resp.code}: $data", resp.code)
            json.parseToJsonElement(data.ifEmpty { "{}" }).jsonObject
        }
    }

    /** POST that creates an object on the node (an intent, a repair pool) and answers it. */
    suspend fun create(path: String, body: String): JsonObject = post(path, body)

    /** The chain id that /status reports ("chainId" or "chain_id"). */
    suspend fun chainId(): String = getStatus().let { it.str("chainId") ?: it.str("chain_id") }
        ?: throw ChainError("chain did not report a chain_id", 0)

    fun publicKeyHex(privateKey: String): String = Crypto.publicKeyHex(Crypto.hexToBytes(privateKey))

    /** POST that returns the full decoded JSON as a Go-style map. */
    suspend fun postRaw(path: String, body: String): Map<String, Any?> =
        asGoMap(post(path, body))

    /** Download a stored shard blob by hash from a miner endpoint
     * (GET {endpoint}/shards/{hash}.bin), with retries. */
    suspend fun getShard(endpoint: String, shardHash: String): ByteArray =
        withContext(Dispatchers.IO) {
            val url = endpoint.trimEnd('/') + "/shards/" + shardHash + ".bin"
            retryIo(3) {
                val req = Request.Builder().url(url).get().build()
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) throw ChainError("HTTP ${resp.code}", resp.code)
                    resp.body?.bytes() ?: ByteArray(0)
                }
            }
        }

    suspend fun get(path: String): JsonObject = withContext(Dispatchers.IO) {
        retryIo(3) {
            val req = Request.Builder().url(resolve(path)).get().build()
            client.newCall(req).execute().use { resp ->
                val data = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) throw ChainError("HTTP ${resp.code}: $data", resp.code)
                json.parseToJsonElement(data.ifEmpty { "{}" }).jsonObject
            }
        }
    }

    internal fun resolve(path: String): String =
        if (path.startsWith("http://") || path.startsWith("https://")) path else baseUrl.trimEnd('/') + path

    companion object {
        private val cache = ConcurrentHashMap<String, ChainApi>()
        fun forBaseUrl(url: String): ChainApi =
            cache.getOrPut(url.trimEnd('/')) { ChainApi(url.trimEnd('/')) }
    }
}

/**
 * Fee for a market-priced action: the base demand fee adjusted by the live
 * dynamic-pricing multiplier (`10000 = 1.0x`), rounded up. Uses a 1.0x
 * multiplier when none is given for [action], and returns [fallbackUnits]
 * when the market has no base fee.
 */
internal fun feeForAction(
    market: JsonObject,
    action: String,
    fallbackUnits: Long = 100_000_000L,
): Long {
    val baseFee = market.longOrZero("base_fee")
    // A missing, non-numeric or non-positive base fee returns the fallback instead of a zero fee.
    if (baseFee <= 0) return fallbackUnits
    // A missing, non-numeric, zero or negative multiplier falls back to 1.0x.
    val multiplier = (market["multipliers"] as? JsonObject)
        ?.longOrZero(action)
        ?.takeIf { it > 0 }
        ?: 10000L
    // Rounds up: base 150 at 12500 (1.25x) gives (1,875,000 + 9,999) / 10,000 = 188 rather than
    // 187.
    return (baseFee * multiplier + 9999) / 10000
}

internal fun JsonObject.str(key: String): String? = this[key]?.let {
    runCatching { it.jsonPrimitive.content }.getOrNull()
}

internal fun JsonObject.hasEncryption(): Boolean = this["encryption"] is JsonObject

internal fun JsonObject.objArray(key: String): List<JsonObject> =
    (this[key] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

internal fun JsonObject.strArray(key: String): List<String> =
    (this[key] as? JsonArray)?.mapNotNull {
        runCatching { it.jsonPrimitive.content }.getOrNull()
    }.orEmpty()

/**
 * Missing and non-numeric values both read as 0, indistinguishable from a real 0.
 */
internal fun JsonObject.longOrZero(key: String): Long = this[key]?.let {
    runCatching { it.jsonPrimitive.long }.getOrNull()
} ?: 0L

internal fun JsonObject.intOrZero(key: String): Int = longOrZero(key).toInt()

/** An account's next nonce, from GET /accounts/{address}. */
internal val JsonObject.nonce: Long get() = longOrZero("nonce")

/**
 * Converts a JSON object to a `Map<String, Any?>` compatible with Go structs.
 * Nested objects become nested maps; arrays become lists whose primitive
 * elements keep their text content; other numeric values become Long.
 */
internal fun JsonObject.asGoMap(): Map<String, Any?> =
    this.entries.associate { (k, v) ->
        k to when (v) {
            is JsonObject -> v.asGoMap()
            is JsonArray -> v.map { elem ->
                if (elem is JsonObject) elem.asGoMap() else runCatching { elem.jsonPrimitive.content }.getOrNull()
                    ?: runCatching { elem.jsonPrimitive.long }.getOrNull()
            }
            else -> runCatching { v.jsonPrimitive.long }.getOrNull() ?: runCatching { v.jsonPrimitive.content }.getOrNull()
        }
    }

/**
 * Converts a JSON array to a List<Any?>; anything else gives an empty list.
 * Objects become Maps, nested arrays become lists, numeric primitives become
 * Long and other primitives keep their text content.
 */
internal fun jsonArrayToList(element: JsonElement): List<Any?> {
    val array = element as? JsonArray ?: return emptyList()
    // Long is tried before text here, so numeric strings also become Long, while asGoMap keeps
    // array elements as text.
    return array.map { elem ->
        when (elem) {
            is JsonObject -> elem.asGoMap()
            is JsonArray -> jsonArrayToList(elem)
            else -> runCatching { elem.jsonPrimitive.long }.getOrNull() ?: runCatching { elem.jsonPrimitive.content }.getOrNull()
        }
    }
}

// The same helpers in the call form that the data layer and screens use: str(obj, "k").
@JvmName("strOf") internal fun str(obj: JsonObject, key: String): String? = obj.str(key)
@JvmName("longOrZeroOf") internal fun longOrZero(obj: JsonObject, key: String): Long = obj.longOrZero(key)
@JvmName("objArrayOf") internal fun objArray(obj: JsonObject, key: String): List<JsonObject> = obj.objArray(key)
@JvmName("strArrayOf") internal fun strArray(obj: JsonObject, key: String): List<String> = obj.strArray(key)
@JvmName("asGoMapOf") internal fun asGoMap(obj: JsonObject): Map<String, Any?> = obj.asGoMap()
