/*
 * Shows the selected wallet's transaction history with event-type filter chips, and opens a detail
 * dialog for the tapped event. The screen keeps the feed, loading, error, message, detail and
 * filter values as remembered states. It hands the MutableState holders, not just their values, to
 * the refresh helpers and to the page content, so those helpers can write them. mapAccountTxs
 * reshapes account transactions into the same field names that history events use, so the list and
 * the dialog read both kinds alike. dayLabelOf turns a seconds timestamp into a day heading for
 * the grouped list.
 */
package io.talvitia.wallet.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import io.talvitia.wallet.chain.longOrZero
import io.talvitia.wallet.chain.objArray
import io.talvitia.wallet.chain.str
import io.talvitia.wallet.crypto.Crypto
import io.talvitia.wallet.ui.components.TalvitiaDialog
import io.talvitia.wallet.ui.components.KeyValueRow
import io.talvitia.wallet.ui.components.LocalToast
import io.talvitia.wallet.ui.components.PageColumn
import io.talvitia.wallet.ui.components.pagePad
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.math.BigInteger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// 列表快速筛选：按事件类型过滤（"" = 全部）。
/** The label of a history event type, as the filter chips name it. */
internal fun txKindLabel(type: String?): String = HistoryFilters.firstOrNull { it.first == type }?.second ?: type.orEmpty()

/**
 * Each pair is an event_type key and its chip label, and the empty key matches every event.
 * txKindLabel returns the label for a known key and the raw type for an unknown one, and a null
 * type yields an empty string.
 */
internal val HistoryFilters = listOf(
    "" to "全部",
    "transfer" to "转账",
    "create_intent" to "上传",
    "batch_commit" to "提交",
    "finalize" to "结算",
    "register_agent_key" to "Agent Key",
)

/**
 * SimpleDateFormat is not thread-safe, so each thread keeps its own instance. Locale.US keeps the
 * output in ASCII digits, which the fixed-position slicing in dayLabelOf depends on; dates use the
 * default time zone.
 */
private val dayFormatter = ThreadLocal.withInitial { SimpleDateFormat("yyyy-MM-dd", Locale.US) }

/** 钱包交易历史页：按事件类型筛选，点击条目查看详情。 */
@Composable
fun WalletHistoryScreen() {
    val context = LocalContext.current
    val toast = LocalToast.current
    val ctx = rememberWalletCtx()
    val scope = rememberCoroutineScope()
    // The list is remembered without a key, and setFeed refills it in place, so readers of feed
    // always see the same snapshot list instance.
    val feed = remember { mutableStateListOf<JsonObject>() }
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val errState = remember { mutableStateOf("") }
    var err by errState
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    val detailState = remember { mutableStateOf<JsonObject?>(null) }
    var detail by detailState
    // rememberSaveable keeps the chosen filter across configuration changes; the other states
    // reset.
    val typeFilterState = rememberSaveable { mutableStateOf("") }
    var typeFilter by typeFilterState
    // 识别方向（转出/转入）需与当前钱包地址比较，这里一次算好规范化地址。
    val myAddr = ctx.selected.value?.address
    // The key is the raw address, so normalization reruns only when the selected wallet changes,
    // and a missing address is normalized as an empty string.
    val me = remember(myAddr) { Crypto.normalizeAddress(myAddr ?: "") }
    // Because this lambda is remembered with no key, the fetch task and refresh action always
    // receive the same stable callback.
    val setFeed: (List<JsonObject>) -> Unit = remember {
        { list -> feed.clear(); feed.addAll(list) }
    }
    // The action is rebuilt only when the scope or wallet context changes.
    val refresh: () -> Unit = remember(scope, ctx) { WalletRefreshAction(scope, ctx, loadingState, errState, setFeed) }
    // This refetches whenever the selected address or the filter changes, cancelling a fetch still
    // running for the earlier ones. The filter is also applied locally in the line below.
    LaunchedEffect(ctx.selected.value?.address, typeFilter) { WalletHistoryRefreshTask(ctx, loadingState, errState, setFeed)(this) }

    // With a filter set, events without an event_type never match and are hidden; this runs on
    // every recomposition.
    val filtered = feed.filter { typeFilter.isEmpty() || str(it, "event_type") == typeFilter }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).pagePad()) {
        PageColumn {
            // Filter chips, CSV export, refresh and the day-grouped list.
            WalletHistoryScreenPageContent(ctx, feed, filtered, messageState, typeFilterState, toast, context, myAddr ?: "", refresh, loadingState, errState, detailState)(this)
        }
    }

    // The dialog exists only while detail is non-null, and both dismiss and confirm clear it.
    detail?.let { event ->
        val evType = str(event, "event_type") ?: "?"
        val payload = event["payload"] as? JsonObject
        // related_address 为本户时即为转出。
        val isOut = Crypto.normalizeAddress(str(event, "related_address") ?: "") == me
        TalvitiaDialog(
            onDismiss = { detail = null },
            title = if (evType == "transfer") (if (isOut) "转出详情" else "转入详情") else "交易详情 · $evType",
            confirmText = "关闭",
            onConfirm = { detail = null },
            content = {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline)) {
                    DetailLine("类型", evType)
                    if (evType == "transfer") {
                        DetailLine(
                            "金额",
                            (if (isOut) "-" else "+") +
                                formatAssetUnits(if (payload != null) longOrZero(payload, "amount") else 0L) + " FAR"
                        )
                        // For an outgoing transfer the other party is the recipient; for an
                        // incoming one it is the sender stored in related_address.
                        val counterparty = if (isOut) str(event, "counterparty_address") ?: "" else str(event, "related_address") ?: ""
                        DetailLine("对方", counterparty)
                        TextButton(onClick = { copyText(context, counterparty) { toast.show(it) } }) { Text("复制地址") }
                    }
                    DetailLine("区块", str(event, "block_height") ?: "—")
                    DetailLine("Nonce", str(event, "event_id") ?: "—")
                    // The timestamp is parsed from its string form, and a missing or non-numeric
                    // value shows a dash instead of failing.
                    DetailLine("时间", str(event, "created_at_unix")?.toLongOrNull()?.let(::formatEpochUnix) ?: "—")
                    // The fee row shows a dash only when there is no payload object; a payload
                    // without a fee is formatted as zero.
                    DetailLine("费用", payload?.let { formatGf(longOrZero(it, "fee")) + " FAR" } ?: "—")
                    val txHash = str(event, "transaction_hash") ?: ""
                    // Without a hash, neither the hash row nor the explorer button is shown.
                    if (txHash.isNotEmpty()) {
                        DetailLine("交易哈希", txHash)
                        // startActivity throws when no app can handle the view intent; runCatching
                        // catches that and sets a message instead.
                        TextButton(onClick = {
                            val explorerUrl = "https://texplorer.example/".trimEnd('/') + "/tx/" + txHash
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(explorerUrl))
                            runCatching { context.startActivity(intent) }
                                .onFailure { message = "没有可打开链接的浏览器应用" }
                        }) { Text("查看区块浏览器") }
                    }
                }
            },
        )
    }
}

/** 把账户交易列表转换成与历史事件相同字段的 JsonObject；没有 type 的交易跳过。 */
internal fun mapAccountTxs(resp: JsonObject, me: String): List<JsonObject> {
    // The wallet address is normalized once here, not again for each transaction.
    val meNorm = Crypto.normalizeAddress(me)
    return objArray(resp, "transactions").mapNotNull { tx ->
        val type = str(tx, "type") ?: return@mapNotNull null
        val from = str(tx, "from") ?: ""
        val payload = tx["payload"] as? JsonObject
        // The payload's recipient takes precedence over a top-level to field.
        val to = payload?.let { str(it, "to") } ?: str(tx, "to") ?: ""
        // An empty sender never counts as outgoing, so such rows are marked "in".
        val isOut = from.isNotEmpty() && Crypto.normalizeAddress(from) == meNorm
        // Both transfer kinds become "transfer", so the transfer chip and the dialog's transfer
        // branch match them.
        val eventType = if (type == "evm_transfer" || type == "transfer") "transfer" else type
        val amount = when {
            payload?.get("amount") != null -> longOrZero(payload, "amount")
            // 只有 value 时按 10^10 缩小换算为资产单位，解析失败记 0。
            payload != null && str(payload, "value") != null -> runCatching {
                // For example, the value "25000000000" divided by ten to the tenth becomes 2; the
                // integer division drops any remainder.
                BigInteger(str(payload, "value")!!.trim()).divide(BigInteger.TEN.pow(10)).toLong()
            }.getOrDefault(0L)
            else -> 0L
        }
        // Key names follow the history event shape: tx_id becomes transaction_hash and nonce
        // becomes event_id. The payload carries only amount, fee and to.
        JsonObject(
            linkedMapOf(
                "event_type" to JsonPrimitive(eventType),
                "related_address" to JsonPrimitive(from),
                "counterparty_address" to JsonPrimitive(to),
                "block_height" to JsonPrimitive(longOrZero(tx, "block_height")),
                "created_at_unix" to JsonPrimitive(longOrZero(tx, "created_at_unix")),
                "transaction_hash" to JsonPrimitive(str(tx, "tx_id") ?: ""),
                "event_id" to JsonPrimitive(longOrZero(tx, "nonce")),
                "direction" to JsonPrimitive(if (isOut) "out" else "in"),
                "payload" to JsonObject(
                    linkedMapOf(
                        "amount" to JsonPrimitive(amount),
                        "fee" to JsonPrimitive(longOrZero(tx, "fee")),
                        "to" to JsonPrimitive(to),
                    )
                ),
            )
        )
    }
}

@Composable
private fun DetailLine(label: String, value: String) {
    // Values use the code text style, so hashes and addresses appear in that style.
    KeyValueRow(label, value, valueStyle = TalvitiaType.code)
}

/** 秒级时间戳转日期标签：今天 / 昨天 / 同年省略年份。 */
internal fun dayLabelOf(unix: Long?): String {
    // A missing timestamp gets a dash as its day heading.
    if (unix == null) return "—"
    val fmt = dayFormatter.get()!!
    // The value is in seconds, so it is multiplied by 1000 to get the milliseconds Date expects.
    val day = fmt.format(Date(unix * 1000L))
    val today = fmt.format(Date())
    // Yesterday is taken as exactly 24 hours before now, formatted as a day string in the same
    // zone.
    val yesterday = fmt.format(Date(System.currentTimeMillis() - 86_400_000L))
    return when {
        day == today -> "今天"
        day == yesterday -> "昨天"
        // The first four characters are the year; within the current year, substring(5) drops the
        // year and the hyphen, leaving month and day.
        day.take(4) == today.take(4) -> day.substring(5)
        else -> day
    }
}
