// STAND-IN, not product code: a plain chain node and one storage miner on the JDK's HTTP server,
// for running the app and its tests off the real network. State lives in this process's memory
// only; every answer is computed from it. Signatures are not verified: a signed call only has to
// carry its signature and public key fields. Started in-process by tests (StubNode(genesis).start())
// or alone by main(port, genesis.json); README.md gives the command.
package io.talvitia.wallet.stubs.node

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/** The chain's initial state, as a node's genesis file gives it. Amounts are base units (1 FAR = 10^8). */
@Serializable
data class Genesis(
    val chainId: String = "talvitia-test",
    val balances: Map<String, Long> = emptyMap(),
    val validators: List<Validator> = emptyList(),
    val tokens: List<Token> = emptyList(),
    /** The fee market's base fee; /fee-market answers it with these per-action multipliers (10000 = 1.0x). */
    val baseFee: Long = 100_000,
    val feeMultipliers: Map<String, Long> = emptyMap(),
    /** Storage price: units per MiB of erasure-coded data per day, on top of the base fee. */
    val storagePrice: Long = 1_000,
) {
    @Serializable
    data class Validator(val address: String, val selfStake: Long = 0, val commissionBps: Long = 0, val status: String = "active")

    /** A token and its holders' balances (decimal strings, as the wallet shows them). */
    @Serializable
    data class Token(val symbol: String, val name: String, val address: String, val balances: Map<String, String> = emptyMap())
}

class StubNode(genesis: Genesis) : AutoCloseable {
    private val ledger = Ledger(genesis)
    private val storage = Storage(ledger) { "$baseUrl/miner" }
    private val routes = listOf(get("/status") { JsonObject(ledger.status() + storage.status()) }) +
        ledger.routes() + storage.routes()
    private var server: HttpServer? = null
    private var workers: ExecutorService? = null

    /** The node URL the app's NodeConfig is set to; the miner's endpoint is this plus /miner. */
    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}"

    /** Binds 127.0.0.1 on [port]; 0 takes a free port. */
    fun start(port: Int = 0): StubNode = apply {
        workers = Executors.newCachedThreadPool { r -> Thread(r, "stub-node").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { ex -> try { respond(ex) } finally { ex.close() } }
            executor = workers
            start()
        }
    }

    override fun close() {
        server?.stop(0)
        workers?.shutdownNow()
    }

    private fun respond(ex: HttpExchange) {
        val method = ex.requestMethod
        val path = ex.requestURI.rawPath
        val (code, out) = try {
            val route = routes.firstOrNull { it.method == method && it.regex.matches(path) }
                ?: refuse(404, "no such endpoint: $method $path")
            val raw = ex.requestBody.readBytes().decodeToString()
            val body = if (raw.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(raw).jsonObject
            val call = Call(route.regex.matchEntire(path)!!.groupValues.drop(1), query(ex.requestURI.rawQuery), body, raw)
            200 to synchronized(ledger) { ledger.matureUnbonding(); route.handler(call) }
        } catch (e: Refused) {
            e.code to obj("error" to e.message)
        } catch (e: IllegalArgumentException) { // bad JSON, a wrong type, an amount overflow
            400 to obj("error" to (e.message ?: e.toString()))
        } catch (e: ArithmeticException) {
            400 to obj("error" to "amount out of range")
        } catch (e: Exception) {
            500 to obj("error" to e.toString())
        }
        val bytes = out as? ByteArray ?: out.toString().encodeToByteArray()
        ex.responseHeaders.add("Content-Type", if (out is ByteArray) "application/octet-stream" else "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
}

/** Starts the stand-in alone: `main(port, genesisJsonPath)`; without a path the default [Genesis]. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8090
    val json = Json { ignoreUnknownKeys = true }
    val genesis = args.getOrNull(1)?.let { json.decodeFromString(Genesis.serializer(), File(it).readText()) } ?: Genesis()
    val node = StubNode(genesis).start(port)
    println("stand-in node ${genesis.chainId} at ${node.baseUrl}, miner at ${node.baseUrl}/miner")
}

// ---- routing, refusals and JSON helpers shared by the ledger and the storage side ----

internal class Call(val args: List<String>, val query: Map<String, String>, val body: JsonObject, val raw: String) {
    fun q(name: String): String = query[name]?.takeIf { it.isNotEmpty() } ?: refuse(400, "missing query parameter $name")
}

internal class Route(val method: String, path: String, val handler: Call.() -> Any) {
    val regex = Regex(path)
}

internal fun get(path: String, handler: Call.() -> Any) = Route("GET", path, handler)
internal fun post(path: String, handler: Call.() -> Any) = Route("POST", path, handler)

/** A call the node turns down with [code] and a JSON error; it is thrown before any state changes. */
internal class Refused(val code: Int, message: String) : RuntimeException(message)

internal fun refuse(code: Int, message: String): Nothing = throw Refused(code, message)
internal inline fun need(ok: Boolean, code: Int = 400, message: () -> String) { if (!ok) refuse(code, message()) }

internal fun now(): Long = System.currentTimeMillis() / 1000

/** A JSON object from pairs; null values are left out (the app reads a JSON null as the text "null"). */
internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.filter { it.second != null }.associate { it.first to el(it.second) })

internal fun el(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to el(it.value) })
    is Iterable<*> -> JsonArray(v.map(::el))
    else -> JsonPrimitive(v.toString())
}

/** A string field ("" when absent or null). */
internal fun JsonObject.s(key: String): String = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content.orEmpty()

/** A whole-number field (0 when absent or null; accepts a numeric string, as the app does). */
internal fun JsonObject.n(key: String): Long {
    val p = this[key] as? JsonPrimitive ?: return 0
    if (p is JsonNull) return 0
    return p.longOrNull ?: p.content.toLongOrNull() ?: refuse(400, "$key must be a whole number")
}

internal fun JsonObject.o(key: String): JsonObject? = this[key] as? JsonObject
internal fun JsonObject.arr(key: String): List<JsonElement> = (this[key] as? JsonArray).orEmpty()
internal fun JsonObject.required(key: String): String = s(key).ifEmpty { refuse(400, "missing $key") }
