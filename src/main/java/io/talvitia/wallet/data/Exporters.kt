/*
 * Turns wallet file intents and event JSON objects into JSON or CSV export text, and writes a
 * result as a UTF-8 file in the app cache directory. The JSON export wraps the intent maps with an
 * export time in Unix seconds and a count. Each CSV export writes a header row, then one row per
 * item, with every cell passed through the quoting helper.
 */
package io.talvitia.wallet.data

import android.content.Context
import io.talvitia.wallet.chain.str
import io.talvitia.wallet.crypto.GoJson
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.JsonObject

/**
 * Builds downloadable exports (wallet events and files) as JSON or CSV.
 */
object Exporters {

    /** Timestamp for filenames, formatted as yyyyMMdd-HHmmss. */
    fun stamp(): String = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())

    // ── Files ────────────────────────────────────────────────────────────────
    private val fileColumns = listOf(
        "intent_id", "file_name", "file_size", "status", "storage_status",
        "encrypted", "created_at_unix", "expires_at_unix",
        "locked_fee", "paid_fee", "deal_id",
    )

    /**
     * linkedMapOf keeps insertion order, so the output keys appear as exported_at_unix, count,
     * files.
     */
    fun filesJson(intents: List<Map<String, Any?>>): String = GoJson.marshal(
        linkedMapOf(
            "exported_at_unix" to System.currentTimeMillis() / 1000,
            "count" to intents.size,
            "files" to intents,
        ),
    )

    fun filesCsv(intents: List<Map<String, Any?>>): String = buildString {
        appendLine(fileColumns.joinToString(","))
        // The encrypted cell is true only when the intent's encryption entry is a non-empty map.
        // Other columns read the key of the same name, and a missing key gives an empty cell.
        intents.forEach { f ->
            appendLine(fileColumns.joinToString(",") { col ->
                when (col) {
                    "encrypted" -> csv((f["encryption"] as? Map<*, *>)?.isNotEmpty() == true)
                    else -> csv(f[col])
                }
            })
        }
    }

    // ── Events (Activity) ────────────────────────────────────────────────────
    // Direction and counterparty are derived relative to [myAddress].

    fun eventsCsv(events: List<JsonObject>, myAddress: String): String = buildString {
        appendLine("time,type,direction,amount_gf,counterparty,block_height,event_id,transaction_hash")
        events.forEach { ev ->
            val type = str(ev, "event_type") ?: ""
            val payload = (ev["payload"] as? JsonObject)
            // The amount may arrive as a JSON string or number, so quotes are trimmed before
            // parsing. Unparsable values become 0 and yield an empty amount cell.
            val rawAmt = payload?.get("amount")?.let { runCatching { it.toString().trim('"').toLong() }.getOrNull() } ?: 0L
            val related = str(ev, "related_address") ?: ""
            // The event is outgoing when the related address equals the caller's address, ignoring
            // case; the counterparty then comes from counterparty_address.
            val outgoing = related.equals(myAddress, ignoreCase = true)
            val counterparty = if (outgoing) (str(ev, "counterparty_address") ?: "") else related
            val time = str(ev, "created_at_unix")?.toLongOrNull()?.let { formatUnix(it) } ?: ""
            // Raw amounts are in 1e-8 units, so 150000000 prints as 1.50000000.
            val amount = if (rawAmt > 0) String.format(Locale.US, "%.8f", rawAmt / 1e8) else ""
            appendLine(
                listOf(
                    csv(time), csv(type),
                    csv(if (type == "transfer") (if (outgoing) "out" else "in") else ""),
                    csv(amount), csv(counterparty),
                    csv(str(ev, "block_height")), csv(str(ev, "event_id")),
                    csv(str(ev, "transaction_hash")),
                ).joinToString(","),
            )
        }
    }

    // ── File writing ─────────────────────────────────────────────────────────

    @Throws(IOException::class)
    fun writeToCache(context: Context, fileName: String, content: String): File {
        val out = File(context.cacheDir, fileName)
        // writeText replaces any existing cache file with the same name.
        out.writeText(content, Charsets.UTF_8)
        return out
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private fun csv(v: Any?): String {
        val s = when (v) { null -> ""; is String -> v; else -> "$v" }
        // Cells containing a comma, quote or line break are quoted and inner quotes doubled, so
        // a"b becomes "a""b".
        return if (s.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
            "\"" + s.replace("\"", "\"\"") + "\""
        } else s
    }

    /**
     * Seconds are scaled to milliseconds and formatted in the device's default time zone.
     */
    private fun formatUnix(unix: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(unix * 1000))
}
