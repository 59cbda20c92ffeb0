package io.talvitia.wallet.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import io.talvitia.wallet.chain.longOrZero
import io.talvitia.wallet.chain.str
import io.talvitia.wallet.ui.components.DetailRow
import io.talvitia.wallet.ui.components.TalvitiaDialog
import io.talvitia.wallet.ui.components.LocalToast
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

// ── Intent 详情 Dialog ───────────────────────────
@Composable
private fun IntentDetailDialog(ctx: WalletCtx, intentId: String, onDismiss: () -> Unit, onChanged: () -> Unit = {}) {
    val context = LocalContext.current
    val toast = LocalToast.current
    val scope = rememberCoroutineScope()
    val detail = remember { mutableStateOf<JsonObject?>(null) }
    val error = remember { mutableStateOf("") }
    val health = remember { mutableStateOf<JsonObject?>(null) }
    val shardsInfo = remember { mutableStateOf<JsonObject?>(null) }
    val deleteTasks = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val activeAction = remember { mutableStateOf("") }
    val refresh = remember { mutableStateOf(0) }

    // Keyed on intentId and refresh, so bumping refresh re-runs all four queries. The error is
    // cleared first so that a successful retry can show details again.
    LaunchedEffect(intentId, refresh.value) {
        error.value = ""
        runCatching { ctx.api.getIntent(intentId) }
            .onSuccess { detail.value = it }
            .onFailure { error.value = it.message ?: "查询失败" }
        // These three lookups are optional. A failure leaves them null or empty, and their rows
        // are then hidden. They still run when getIntent has failed.
        health.value = runCatching { ctx.api.getIntentHealth(intentId) }.getOrNull()
        shardsInfo.value = runCatching { ctx.api.getIntentShards(intentId) }.getOrNull()
        deleteTasks.value = runCatching { ctx.api.listDeleteTasks(intentId) }.getOrNull()
            ?.get("tasks")?.let { (it as? JsonArray)?.filterIsInstance<JsonObject>() }
            ?: emptyList()
    }

    // The owner check compares "user" with the selected wallet address, ignoring case. An empty
    // user never matches, so no selected wallet cannot pair with an empty user.
    val isOwner = detail.value?.let { str(it, "user") }?.let { user ->
        user.isNotEmpty() && user.equals(ctx.selected.value?.address ?: "", ignoreCase = true)
    } ?: false

    TalvitiaDialog(
        onDismiss,
        "文件详情",
        confirmText = "复制 Intent ID",
        onConfirm = {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            cm.setPrimaryClip(android.content.ClipData.newPlainText("Intent", intentId))
            toast.show("Intent ID 已复制")
        },
        cancelText = "关闭"
    ) {
        Column(Modifier.fillMaxWidth()) {
            // An error takes precedence, so a failed refresh hides details that were already
            // loaded.
            when {
                error.value.isNotEmpty() -> Text(error.value, color = TalvitiaColors.danger, style = TalvitiaType.caption)
                detail.value == null -> Text("查询中…", color = TalvitiaColors.inkSub, style = TalvitiaType.caption)
                else -> {
                    // This repeats the null check as a local value. The branch above has already
                    // ruled out null.
                    val value = detail.value ?: return@Column
                    val segmentCount = (value["segments"] as? JsonArray)?.size ?: 0
                    DetailRow("状态", "${str(value, "status") ?: "—"}${str(value, "storage_status")?.let { " · $it" } ?: ""}")
                    DetailRow("文件", "${str(value, "file_name") ?: "—"} · ${formatBytes(longOrZero(value, "file_size"))}")
                    // The committed count comes from the field, and the total comes from the
                    // length of the segments array, for example "3 / 5".
                    DetailRow("分片提交", "${longOrZero(value, "committed_segments").toInt()} / $segmentCount")
                    DetailRow("已上传", formatBytes(longOrZero(value, "uploaded_size")))
                    DetailRow("到期", longOrZero(value, "expires_at_unix").takeIf { it > 0 }?.let(::formatEpochUnix) ?: "未设置")
                    // Shows paid_fee when it is positive, otherwise locked_fee. For example, paid
                    // 0 and locked 500 shows 500.
                    DetailRow(
                        "存储费",
                        "${formatGf(longOrZero(value, "paid_fee").takeIf { it > 0 } ?: longOrZero(value, "locked_fee"))} FAR"
                    )
                    longOrZero(value, "permanent_fund_balance")
                        .takeIf { it > 0 }
                        ?.let { DetailRow("永久基金", "${formatGf(it)} FAR") }
                    DetailRow("Deal", str(value, "deal_id")?.take(24) ?: "—")
                    DetailRow("Intent", intentId)
                    // 副本健康
                    health.value?.let { healthInfo ->
                        Spacer(Modifier.height(TalvitiaSpace.inline))
                        DetailRow(
                            "副本健康",
                            "${longOrZero(healthInfo, "available_shards")}/${longOrZero(healthInfo, "total_shards")} 可用 · 缺失 ${longOrZero(healthInfo, "missing_shards")}（最少需 ${longOrZero(healthInfo, "min_required_shards")}）"
                        )
                        str(healthInfo, "status").takeIf { !it.isNullOrEmpty() }?.let {
                            DetailRow("健康状态", it)
                        }
                    }
                    // 分片回执
                    val shardArr = (shardsInfo.value?.get("shards") as? JsonArray)
                    if (!shardArr.isNullOrEmpty()) {
                        // Counts a shard as committed only when its "committed" JSON text is
                        // exactly true.
                        val done = shardArr.count { (it as? JsonObject)?.get("committed")?.toString() == "true" }
                        DetailRow("分片回执", "$done / ${shardArr.size} 已提交")
                    }
                    // 删除任务
                    if (deleteTasks.value.isNotEmpty()) {
                        val tasks = deleteTasks.value
                        // Any status containing "complet" in any case is counted, for example
                        // "Completed" or "COMPLETE".
                        val completed = tasks.count { str(it, "status").orEmpty().contains("complet", ignoreCase = true) }
                        DetailRow("删除任务", "$completed / ${tasks.size} 已完成")
                    }
                    // ── Owner 动作
                    if (isOwner) {
                        Spacer(Modifier.height(TalvitiaSpace.inline))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline),
                            verticalAlignment = Alignment.Top
                        ) {
                            ActionChip("续期") { activeAction.value = "renew" }
                            ActionChip("终止") { activeAction.value = "terminate" }
                            ActionChip("访问策略") { activeAction.value = "access" }
                            // With a positive fund balance the chip offers a top-up, otherwise it
                            // offers creating a permanent fund.
                            val hasFund = longOrZero(value, "permanent_fund_balance") > 0
                            ActionChip(if (hasFund) "追加基金" else "永久基金") { activeAction.value = "fund" }
                        }
                    }
                }
            }
        }
    }

    // The action dialog opens only once an action is chosen and details are loaded. On a result it
    // closes, bumps refresh to reload every query, and notifies the caller.
    if (activeAction.value.isNotEmpty() && detail.value != null) {
        DealActionDialog(
            action = activeAction.value,
            detail = detail.value ?: return,
            ctx = ctx,
            onDismiss = { activeAction.value = "" },
            onResult = { msg ->
                toast.show(msg)
                activeAction.value = ""
                refresh.value++
                onChanged()
            }
        )
    }
}
