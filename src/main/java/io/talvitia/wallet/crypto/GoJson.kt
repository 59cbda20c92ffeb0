package io.talvitia.wallet.crypto

import java.math.BigDecimal
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * JSON written byte for byte as Go's encoding/json writes it: compact, object keys in insertion
 * order (as Go writes struct fields), `<`, `>`, `&`, U+2028 and U+2029 escaped as `\u00XX`. Every
 * signature covers these bytes, so the node recomputes the same hash.
 */
object GoJson {

    /** An insertion-ordered object under construction. */
    class Obj {
        private val map = LinkedHashMap<String, Any?>()
        fun put(key: String, value: Any?): Obj = apply { map[key] = value }
        operator fun set(key: String, value: Any?) { map[key] = value }
        fun putIf(condition: Boolean, key: String, value: Any?): Obj = apply { if (condition) map[key] = value }
        fun build(): Map<String, Any?> = LinkedHashMap(map)
    }

    /** Builds an ordered object; the block may use the builder as receiver or as its parameter. */
    @Suppress("UNCHECKED_CAST")
    inline fun obj(block: Obj.(Obj) -> Unit): Map<String, Any> = Obj().also { it.block(it) }.build() as Map<String, Any>

    fun marshal(value: Any?): String = StringBuilder().also { write(it, value) }.toString()

    private fun write(sb: StringBuilder, v: Any?) {
        when (v) {
            null, JsonNull -> sb.append("null")
            is String -> quote(sb, v)
            is Boolean -> sb.append(v)
            is Byte, is Short, is Int, is Long -> sb.append(v)
            is Float -> number(sb, v.toDouble())
            is Double -> number(sb, v)
            is Number -> sb.append(v.toString())
            is JsonPrimitive -> if (v.isString) quote(sb, v.content) else sb.append(v.content)
            is JsonObject -> writeMap(sb, v)
            is JsonArray -> writeList(sb, v)
            is Obj -> writeMap(sb, v.build())
            is Map<*, *> -> writeMap(sb, v)
            is Iterable<*> -> writeList(sb, v)
            is Array<*> -> writeList(sb, v.asList())
            else -> quote(sb, v.toString())
        }
    }

    private fun writeMap(sb: StringBuilder, m: Map<*, *>) {
        sb.append('{')
        var first = true
        for ((k, value) in m) {
            if (!first) sb.append(',')
            first = false
            quote(sb, k.toString())
            sb.append(':')
            write(sb, value)
        }
        sb.append('}')
    }

    private fun writeList(sb: StringBuilder, items: Iterable<*>) {
        sb.append('[')
        items.forEachIndexed { i, item ->
            if (i > 0) sb.append(',')
            write(sb, item)
        }
        sb.append(']')
    }

    /** Go's float64 form: plain decimals from 1e-6 to below 1e21, exponent form outside. */
    private fun number(sb: StringBuilder, d: Double) {
        require(!d.isNaN() && !d.isInfinite()) { "unsupported value: $d" }
        val abs = Math.abs(d)
        if (abs == 0.0 || (abs >= 1e-6 && abs < 1e21)) {
            sb.append(BigDecimal(d.toString()).stripTrailingZeros().toPlainString())
        } else {
            // Java writes 1.0E-7; Go writes 1e-07 → trimmed by Go itself to 1e-7.
            val s = d.toString().lowercase().replace(".0e", "e")
            sb.append(if (s.contains("e-") || s.contains("e+")) s else s.replace("e", "e+"))
        }
    }

    private fun quote(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                '<', '>', '&', '\u2028', '\u2029' -> sb.append("\\u%04x".format(c.code))
                else -> if (c < ' ') sb.append("\\u%04x".format(c.code)) else sb.append(c)
            }
        }
        sb.append('"')
    }
}
