/*
 * Draws the wallet's data page: a tab header, then the files, shares or collections content, plus
 * dialogs for opening a share link, inspecting one storage intent and running a deal action on it.
 * Intents are fetched into a snapshot list that drives the usage summary, the file rows and the
 * detail dialog. Transfer state comes from the TransferViewModel in LocalTransfers. When that
 * model exposes a ready file, the files tab passes it to the SAF saver and then clears it. The
 * detail dialog opens a DealActionDialog, whose submit bumps a counter that refetches the detail
 * and refreshes the list.
 */
package io.talvitia.wallet.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import io.talvitia.wallet.chain.longOrZero
import io.talvitia.wallet.chain.str
import io.talvitia.wallet.data.CachedFetch
import io.talvitia.wallet.data.DealOps
import io.talvitia.wallet.data.Exporters
import io.talvitia.wallet.data.StoragePipeline
import io.talvitia.wallet.ui.anim.RevealFade
import io.talvitia.wallet.ui.components.CapsuleButton
import io.talvitia.wallet.ui.components.CapsuleSecondary
import io.talvitia.wallet.ui.components.CreamChip
import io.talvitia.wallet.ui.components.DetailRow
import io.talvitia.wallet.ui.components.GlassTextField
import io.talvitia.wallet.ui.components.LocalToast
import io.talvitia.wallet.ui.components.PageColumn
import io.talvitia.wallet.ui.components.SectionHeader
import io.talvitia.wallet.ui.components.SurfaceCard
import io.talvitia.wallet.ui.components.TalvitiaDialog
import io.talvitia.wallet.ui.components.pagePad
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaShape
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** Loads the selected wallet's intents through the cache and hands them to [applyIntents]. */
private suspend fun loadIntents(ctx: WalletCtx, applyIntents: (JsonObject) -> Unit) {
    // With no wallet selected nothing is fetched and applyIntents is never called.
    val w = ctx.selected.value ?: return
    val address = w.address
    try {
        // The cache key is per address, so switching wallets never reuses another address's
        // intents; applyIntents is handed to the cache and also applied once more with the
        // returned value.
        val result = CachedFetch.load("explorer:intents:$address", { fetchIntents(ctx, address) }, applyIntents)
        applyIntents(result.value)
        return
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // cached load failed — fall back to the direct lookup
    }
    // Failures of the fallback are dropped silently, so applyIntents is simply not called again.
    runCatching { ctx.api.listUserIntents(address) }.onSuccess(applyIntents)
}

/**
 * Lays out the tab chips above a scrollable content area and owns the share-link dialog flag that
 * the files tab raises.
 */
@Composable
fun DataHomeScreen(onNavigate: (String) -> Unit) {
    // 数据页: 顶部 tab (文件/分享/集合)，下方为所选 tab 的内容
    val dataTabs = listOf("文件", "分享", "集合")
    // rememberSaveable keeps the chosen tab across configuration changes; showShare below is plain
    // remember and resets.
    var tab by rememberSaveable { mutableStateOf(0) }
    var showShare by remember { mutableStateOf(false) }
    val ctx = rememberWalletCtx()

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.pagePad(bottom = false)) {
            PageColumn {
                Column(verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.row)) {
                    // An empty wallet list shows only the no-account card: no chips here and no
                    // tab content below.
                    if (ctx.wallets.isEmpty()) {
                        // 无钱包 → 不显示 tabs
                        SurfaceCard(contentPadding = PaddingValues(0.dp), content = DataScreenSingletons.noAccountBlock)
                    } else {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The chip index is the tab value, so index 0, 1 and 2 map to the
                            // three when branches below.
                            dataTabs.forEachIndexed { i, t ->
                                CreamChip(t, tab == i, { tab = i })
                            }
                        }
                    }
                }
            }
        }
        // tab 内容: 占满剩余高度并可滚动
        if (ctx.wallets.isNotEmpty()) {
            // weight(1f) bounds the content to the height left under the header, which lets
            // verticalScroll scroll inside that space; pagePad(top = false) pairs with the
            // header's pagePad(bottom = false).
            val tabModifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                .pagePad(top = false).padding(top = TalvitiaSpace.row)
            // A tab value outside 0..2 matches no branch and draws no content.
            when (tab) {
                // The files tab gets two callbacks: one raises the share dialog flag, the other
                // navigates to the "data/upload" route.
                0 -> FilesTab(ctx, tabModifier, { showShare = true }, { onNavigate("data/upload") })
                1 -> SharesTab(ctx, tabModifier)
                2 -> CollectionsTab(ctx, tabModifier)
            }
        }
    }

    // The dialog sits outside the Column, so it overlays the whole page whichever tab is selected.
    if (showShare) {
        OpenShareLinkDialog(ctx) { showShare = false }
    }
}

/**
 * Opens a share link (`<base>/share/<id>` or `share:<id>`, its code in the link or typed) and hands the
 * decrypted file to the transfer model; any other input is taken as an intent id and downloaded.
 * The file tab then offers the ready file to the save picker.
 */
@Composable
private fun OpenShareLinkDialog(ctx: WalletCtx, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val transfers = LocalTransfers.current
    var link by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    TalvitiaDialog(
        onDismiss,
        "打开分享链接",
        confirmText = "下载",
        onConfirm = {
            val w = ctx.selected.value
            val input = link.trim()
            if (w != null && transfers != null) {
                if (input.startsWith("share:") || "/share/" in input || code.isNotBlank()) {
                    transfers.openShare(ctx.api, ctx.store, w, input, code, context.cacheDir)
                } else {
                    transfers.download(ctx.api, ctx.store, w, input, context.cacheDir)
                }
            }
            onDismiss()
        },
        confirmEnabled = link.isNotBlank(),
        cancelText = "取消",
    ) {
        // Only the link must be non-blank to confirm; the code may stay empty.
        GlassTextField(value = link, onValueChange = { link = it }, label = "分享链接或 intent ID")
        GlassTextField(value = code, onValueChange = { code = it }, label = "访问码（链接已含则留空）")
    }
}

@Composable
private fun FilesTab(
    ctx: WalletCtx,
    modifier: Modifier,
    onOpenShareLink: () -> Unit,
    onUpload: () -> Unit,
) {
    // Refreshes run in this composition scope and are cancelled when the tab leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val uploadVm = LocalTransfers.current
    // Filled by refreshIntents as loosely typed maps; computeUsage and the file rows read keys
    // such as file_size, locked_fee and expires_at_unix from them.
    val myIntents = remember { mutableStateListOf<Map<String, Any?>>() }
    var detailFor by remember { mutableStateOf("") }
    // A missing transfer model reads as not busy with empty message and progress, so the progress
    // bar and both cards stay hidden.
    val writing = uploadVm?.busy == true
    val message = uploadVm?.message.orEmpty()
    val progress = uploadVm?.progress.orEmpty()

    // 保存结果回报到 uploadVm，由下方的消息行显示。
    val onSaved: (String) -> Unit = { name -> uploadVm?.notify("已保存 $name") }
    // pendingCount is the number of files still waiting to be saved when the picker was cancelled;
    // zero selects the shorter message.
    val onCancelled: (Int) -> Unit = { pendingCount ->
        uploadVm?.notify(
            if (pendingCount > 0) "已取消保存，剩余 ${pendingCount} 个文件未保存" else "已取消保存（文件未写出）",
        )
    }
    val saveToFile = rememberSafSaver(onSaved = onSaved, onCancelled = onCancelled)

    // 有待写出的文件时交给 SAF 保存，然后清除待写状态。
    val readyFile = uploadVm?.readyFile
    // Keyed on the ready file, so each new file starts one save; consumeReady clears it so the
    // same file is not offered again.
    LaunchedEffect(readyFile) {
        uploadVm?.readyFile?.let {
            saveToFile.save(it.first, it.second)
            uploadVm.consumeReady()
        }
    }

    // A local function so the effects, the refresh action and the detail dialog's onChanged all
    // reload through the same call.
    fun refresh() {
        scope.launch { refreshIntents(ctx, myIntents) }
    }

    // Reloads whenever the selected address changes, including the first composition.
    LaunchedEffect(ctx.selected.value?.address) { refresh() }
    // 传输结束（busy 变为 false）后刷新一次订单列表。
    LaunchedEffect(uploadVm?.busy) {
        // The effect also runs on first composition; while idle, busy is already false there, so
        // the list is fetched at that point too.
        if (uploadVm?.busy == false) refresh()
    }

    Column(modifier = modifier) {
        PageColumn {
            Column(verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.section)) {

                SectionHeader("我的数据", subtitle = "已上传的存储订单")
                // The upload and share buttons are disabled while a transfer is busy.
                CapsuleButton("上传数据", onClick = onUpload, enabled = !writing, modifier = Modifier.fillMaxWidth())
                if (writing) {
                    androidx.compose.material3.LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth().height(3.dp),
                        color = TalvitiaColors.brand,
                        trackColor = TalvitiaColors.brandSoft,
                    )
                }
                // The message card and the progress card are shown or hidden independently.
                RevealFade(visible = message.isNotEmpty()) { FilesErrorCard(message) }
                RevealFade(visible = progress.isNotEmpty()) { FilesTabProgressCard(progress) }
                CapsuleSecondary(
                    text = "打开分享链接 / 用 intent 下载",
                    onClick = onOpenShareLink,
                    enabled = !writing,
                    modifier = Modifier.fillMaxWidth(),
                )

                // ── 用量统计 ──
                if (myIntents.isNotEmpty()) {
                    // The key is a copied list, which compares by content, so any change to the
                    // entries recomputes the totals.
                    val usage = remember(myIntents.toList()) { computeUsage(myIntents) }
                    SurfaceCard(
                        contentPadding = PaddingValues(TalvitiaSpace.card, TalvitiaSpace.row),
                    ) {
                        // The summary also gets the saver and the transfer model, which
                        // exportFiles uses to save and report.
                        FilesTabSummary(usage, context, saveToFile, uploadVm, myIntents)
                    }
                }

                // —— 我的文件 ——
                SectionHeader(
                    title = "我的文件",
                    trailing = { FilesTabRefreshAction { refresh() } },
                )
                // An empty list shows the empty-records card, both before the first load and when
                // the wallet has no intents.
                if (myIntents.isEmpty()) {
                    SurfaceCard(contentPadding = PaddingValues(0.dp)) {
                        DataScreenEmptyRecords()
                    }
                } else {
                    SurfaceCard(
                        contentPadding = PaddingValues(TalvitiaSpace.card, TalvitiaSpace.tight),
                    ) {
                        // Tapping a row stores its intent id in detailFor, which opens the detail
                        // dialog below.
                        FileRowContent(myIntents, context, ctx, uploadVm, writing, onOpenDetail = { detailFor = it })
                    }
                }
            }
        }
    }

    // —— 详情 dialog ——
    if (detailFor.isNotEmpty()) {
        // An empty detailFor means the dialog is closed; onChanged reloads the list after a deal
        // action.
        IntentDetailDialog(ctx, detailFor, onDismiss = { detailFor = "" }, onChanged = { refresh() })
    }

}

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
    // A counter that exists only to be bumped; the effect below is keyed on it, so every increment
    // refetches all four lookups.
    val refresh = remember { mutableStateOf(0) }

    // The four requests run one after another; only a failed getIntent shows an error, while
    // health, shards and delete tasks fall back to null or an empty list.
    LaunchedEffect(intentId, refresh.value) {
        // The error is cleared on each refetch, but detail keeps the previous object until the new
        // one arrives.
        error.value = ""
        runCatching { ctx.api.getIntent(intentId) }
            .onSuccess { detail.value = it }
            .onFailure { error.value = it.message ?: "查询失败" }
        health.value = runCatching { ctx.api.getIntentHealth(intentId) }.getOrNull()
        shardsInfo.value = runCatching { ctx.api.getIntentShards(intentId) }.getOrNull()
        // Reads the "tasks" array and keeps only its object entries; any other shape yields an
        // empty list.
        deleteTasks.value = runCatching { ctx.api.listDeleteTasks(intentId) }.getOrNull()
            ?.get("tasks")?.let { (it as? JsonArray)?.filterIsInstance<JsonObject>() }
            ?: emptyList()
    }

    // Owner means a non-empty user field equal to the selected address, ignoring case; with no
    // wallet selected the comparison is against "" and fails.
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
            // Branch order matters: an error wins over loading, and loading wins over details.
            when {
                error.value.isNotEmpty() -> Text(error.value, color = TalvitiaColors.danger, style = TalvitiaType.caption)
                detail.value == null -> Text("查询中…", color = TalvitiaColors.inkSub, style = TalvitiaType.caption)
                else -> {
                    val value = detail.value ?: return@Column
                    // A missing or non-array segments field counts as 0, which gives a row such as
                    // "3 / 0".
                    val segmentCount = (value["segments"] as? JsonArray)?.size ?: 0
                    DetailRow("状态", "${str(value, "status") ?: "—"}${str(value, "storage_status")?.let { " · $it" } ?: ""}")
                    DetailRow("文件", "${str(value, "file_name") ?: "—"} · ${formatBytes(longOrZero(value, "file_size"))}")
                    DetailRow("分片提交", "${longOrZero(value, "committed_segments").toInt()} / $segmentCount")
                    DetailRow("已上传", formatBytes(longOrZero(value, "uploaded_size")))
                    // An expiry of 0 or below prints "未设置" instead of a date.
                    DetailRow("到期", longOrZero(value, "expires_at_unix").takeIf { it > 0 }?.let(::formatEpochUnix) ?: "未设置")
                    // paid_fee is used when positive, otherwise locked_fee; for example paid_fee 0
                    // and locked_fee 500 shows 500 formatted by formatGf.
                    DetailRow(
                        "存储费",
                        "${formatGf(longOrZero(value, "paid_fee").takeIf { it > 0 } ?: longOrZero(value, "locked_fee"))} FAR"
                    )
                    // The fund row appears only for a positive balance.
                    longOrZero(value, "permanent_fund_balance")
                        .takeIf { it > 0 }
                        ?.let { DetailRow("永久基金", "${formatGf(it)} FAR") }
                    // The deal id is cut to its first 24 characters.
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
                        // A shard counts as committed when its "committed" element prints as true;
                        // entries that are not objects count as not committed.
                        val done = shardArr.count { (it as? JsonObject)?.get("committed")?.toString() == "true" }
                        DetailRow("分片回执", "$done / ${shardArr.size} 已提交")
                    }
                    // 删除任务
                    if (deleteTasks.value.isNotEmpty()) {
                        val tasks = deleteTasks.value
                        // Matching the fragment "complet" ignoring case counts statuses such as
                        // "completed" or "COMPLETE".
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
                            val hasFund = longOrZero(value, "permanent_fund_balance") > 0
                            // The label depends on the fund balance, but both cases open the same
                            // "fund" action.
                            ActionChip(if (hasFund) "追加基金" else "永久基金") { activeAction.value = "fund" }
                        }
                    }
                }
            }
        }
    }

    // The action dialog waits for the detail to load; on submit it shows the message, closes,
    // refetches through the counter and tells the caller to reload.
    if (activeAction.value.isNotEmpty() && detail.value != null) {
        DealActionDialog(
            action = activeAction.value,
            intent = detail.value ?: return,
            ctx = ctx,
            onDismiss = { activeAction.value = "" },
            onSubmit = { msg ->
                toast.show(msg)
                activeAction.value = ""
                refresh.value++
                onChanged()
            }
        )
    }
}

/**
 * Sums sizes and locked fees and sorts each intent into an expiry bucket measured from the current
 * wall clock.
 */
private fun computeUsage(intents: List<Map<String, Any?>>): UsageStats {
    val nowS = System.currentTimeMillis() / 1000
    var bytes = 0L
    var fee = 0L
    var soon = 0; var mid = 0; var later = 0; var expired = 0
    intents.forEach { m ->
        bytes += (m["file_size"] as? Number)?.toLong() ?: 0L
        fee += (m["locked_fee"] as? Number)?.toLong() ?: 0L
        val exp = (m["expires_at_unix"] as? Number)?.toLong() ?: 0L
        // Example with nowS = 1_000_000: 10 days ahead is soon, 60 days ahead is mid, 120 days
        // ahead is later, and 999_000 is expired; exactly 30 or 90 days still falls in the nearer
        // bucket.
        when {
            exp <= 0L -> later++     // unknown expiry → treat as later bucket
            exp < nowS -> expired++
            (exp - nowS) <= 30L * 86_400 -> soon++
            (exp - nowS) <= 90L * 86_400 -> mid++
            else -> later++
        }
    }
    // The arguments are positional: count, bytes, fee, then soon, mid, later, expired.
    return UsageStats(intents.size, bytes, fee, soon, mid, later, expired)
}

/**
 * Shows the value above its label, both left-aligned.
 */
@Composable
internal fun UsageStat(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        Text(value, color = TalvitiaColors.ink, style = TalvitiaType.bodyStrong)
        Text(label, color = TalvitiaColors.inkFaint, style = TalvitiaType.micro)
    }
}

// Writes the intents as CSV or JSON into the cache and hands the file to the SAF saver.
internal fun exportFiles(
    context: Context,
    intents: List<Map<String, Any?>>,
    format: String,
    safSaver: SafSaver,
    transfers: TransferViewModel?,
) {
    // Every step, including writing the cache file and starting the save, sits in runCatching, so
    // any failure reaches the user as a notify message instead of a crash.
    runCatching {
        // Any format other than "csv" produces JSON.
        val isCsv = format == "csv"
        val text = if (isCsv) Exporters.filesCsv(intents) else Exporters.filesJson(intents)
        val ext = if (isCsv) "csv" else "json"
        // The timestamp stamp keeps repeated exports from sharing a file name.
        val file = Exporters.writeToCache(context, "talvitia-files-${Exporters.stamp()}.$ext", text)
        // 把写好的文件直接交给保存流程，用户去弹层选目录。
        safSaver.save(file.name, file)
        transfers?.notify("已生成导出文件，请在弹层选择保存位置")
    }.onFailure { e ->
        transfers?.notify(e.message ?: "导出失败")
    }
}

// Small pill-shaped clickable label.
@Composable
internal fun ActionChip(text: String, onClick: () -> Unit) {
    // Clip comes before background so the fill takes the pill shape; padding comes after
    // clickable, so the padded area is part of the tap target.
    Text(
        text,
        style = TalvitiaType.captionStrong,
        color = TalvitiaColors.brandDeep,
        modifier = Modifier
            .clip(TalvitiaShape.pill)
            .background(TalvitiaColors.brandSoft)
            .clickable { onClick() }
            .padding(horizontal = TalvitiaSpace.inline, vertical = TalvitiaSpace.inline),
    )
}

// The DealActionDialog composable draws the confirmation dialog for storage deals and keeps its form state.
@Composable
private fun DealActionDialog(
  action: String, intent: JsonObject, ctx: WalletCtx,
  onDismiss: () -> Unit, onSubmit: (String) -> Unit,
) {
  val scope = rememberCoroutineScope()
  // An intent without "intent_id" draws no dialog at all.
  val intentId = str(intent, "intent_id") ?: return
  val processing = remember { mutableStateOf(false) }
  val error = remember { mutableStateOf("") }
  val note = remember { mutableStateOf("") }
  /** 续期时长（天）。 */
  val days = remember { mutableStateOf(30L) }
  /** 续期预计锁费，<0 表示计算中/失败。 */
  var quote by remember { mutableStateOf(-1L) }
  val reason = remember { mutableStateOf("") }
  /** access 的目标状态：public / restricted / blocked。 */
  val access = remember { mutableStateOf("public") }
  // Kept as text for the decimal field; dealActionJob receives the holder and reads it on submit.
  val amount = remember { mutableStateOf("1") }

  // 续期：时长变化即重新报价。
  LaunchedEffect(action, days.value) {
    // Only the renew action quotes; other actions leave quote at -1.
    if (action != "renew") return@LaunchedEffect
    // The pair from DealOps.erasureOf is passed to quoteRenewal unchanged.
    val (k, n) = DealOps.erasureOf(intent)
    // Any failure while quoting leaves quote at -1, which the fee row shows as "…" instead of a
    // number; a cancelled quote writes nothing, so a late answer cannot overwrite the newer one.
    quote = runCatching {
      // A missing or zero file size is quoted as 1 byte, and a missing segment size falls back to
      // StoragePipeline.SEGMENT_SIZE.
      val fileSize = longOrZero(intent, "file_size").takeIf { it > 0 } ?: 1L
      val segmentSize = longOrZero(intent, "segment_size").toInt().takeIf { it > 0 } ?: StoragePipeline.SEGMENT_SIZE
      // The duration is in seconds; for example 30 days gives 2_592_000.
      DealOps.quoteRenewal(ctx.api, fileSize, segmentSize, k, n, days.value * 86_400L)
    }.getOrElse { if (it is CancellationException) throw it else -1L }
  }

  // processing sets both the button label and whether the button is enabled, so a second
  // submit is blocked while one is running.
  val title = when (action) {
    "renew" -> "续期存储"; "access" -> "访问策略"; "terminate" -> "终止存储"; else -> "永久存储基金"
  }
  // Dismissing resets processing, so the button is usable again if the dialog is reopened while a
  // job is still running.
  TalvitiaDialog(
    onDismiss = { processing.value = false; onDismiss() },
    title = title,
    confirmText = if (processing.value) "处理中…" else "签名并提交",
    onConfirm = {
      ctx.selected.value?.let { w ->
        scope.launch { dealActionJob(action, ctx, w, intentId, onSubmit, processing, error, note, days, reason, access, amount) }
      }
    },
    confirmEnabled = !processing.value,
    destructive = action == "terminate",
  ) {
    Column(verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline), horizontalAlignment = Alignment.Start) {
      when (action) {
        "renew" -> {
          Text("按新时长重新锁定存储费，数据到期时间顺延。", color = TalvitiaColors.inkSub, style = TalvitiaType.caption)
          Row(horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline), verticalAlignment = Alignment.Top) {
            // The choices are 7, 30 and 90 days; the starting value of 30 matches the middle chip.
            listOf(7L, 30L, 90L).forEach { d ->
              CreamChip(label = "${d}天", selected = days.value == d, onClick = { days.value = d })
            }
          }
          DetailRow("预计锁费", if (quote < 0) "…" else "${formatGf(quote)} FAR")
        }
        "terminate" -> {
          Text("终止后未消耗的费用按链规则退款 / 销毁，并生成删除任务；数据不可再取。", color = TalvitiaColors.danger, style = TalvitiaType.caption)
          GlassTextField(value = reason.value, onValueChange = { reason.value = it }, label = "原因（可选）")
        }
        "access" -> {
          Text("控制数据访问状态；受限/封禁由链侧网关执行。", color = TalvitiaColors.inkSub, style = TalvitiaType.caption)
          Row(horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline), verticalAlignment = Alignment.Top) {
            // The stored value is the English state key, and the chip shows its label.
            listOf("public" to "公开", "restricted" to "受限", "blocked" to "封禁").forEach { (s, label) ->
              CreamChip(label = label, selected = access.value == s, onClick = { access.value = s })
            }
          }
        }
        else -> {
          Text("向永久存储基金充值：到期后由基金接管，数据不随到期被清理。", color = TalvitiaColors.inkSub, style = TalvitiaType.caption)
          GlassTextField(value = amount.value, onValueChange = { amount.value = it }, keyboardType = KeyboardType.Decimal, label = "金额 (FAR)")
        }
      }
      // Errors are shortened by briefError and both messages are capped at three lines.
      if (error.value.isNotEmpty()) Text(briefError(error.value), color = TalvitiaColors.danger, style = TalvitiaType.micro, maxLines = 3)
      if (note.value.isNotEmpty()) Text(note.value, color = TalvitiaColors.brandDeep, style = TalvitiaType.micro, maxLines = 3)
    }
  }
}
