package io.talvitia.wallet.chain

import kotlinx.serialization.json.*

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
