/*
 * Builds the upload form: the user picks a content URI, chooses private or public mode, a storage
 * period and, in public mode only, an agent key, then sees a fee quote and starts the upload
 * through the shared transfer model. The picked file, mode, period and key choice are saved across
 * activity recreation. Two effects keyed on the selected wallet address load the local agent keys
 * and the on-chain key records, and each recomposition merges them into the usable-key list. The
 * miner count selects the erasure pair, which joins file size, mode and period as keys of the
 * fee-quote effect. The upload click passes that same pair and duration, and the model's busy,
 * message and progress values drive the cards, the disabled controls and the cancel button.
 */
package io.talvitia.wallet.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import io.talvitia.wallet.chain.jsonArrayToList
import io.talvitia.wallet.crypto.AgentKeyName
import io.talvitia.wallet.data.StoragePipeline
import io.talvitia.wallet.data.UriFileSource
import io.talvitia.wallet.data.queryFileMeta
import io.talvitia.wallet.ui.anim.RevealFade
import io.talvitia.wallet.ui.anim.rememberReduceMotion
import io.talvitia.wallet.ui.anim.revealSwap
import io.talvitia.wallet.ui.components.CapsuleButton
import io.talvitia.wallet.ui.components.CapsuleSecondary
import io.talvitia.wallet.ui.components.Chip
import io.talvitia.wallet.ui.components.TalvitiaSwitch
import io.talvitia.wallet.ui.components.PageColumn
import io.talvitia.wallet.ui.components.StatusTag
import io.talvitia.wallet.ui.components.SurfaceCard
import io.talvitia.wallet.ui.components.SurfaceDivider
import io.talvitia.wallet.ui.components.dashedBorder
import io.talvitia.wallet.ui.components.pagePad
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaShape
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType
import io.talvitia.wallet.wallet.AgentKeyStore
import io.talvitia.wallet.wallet.StoredAgentKey
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Flattens a PickedFile into the list [uri string, name, size], and null into an empty list.
 * Restore reads entries by index, so the order here must match it. The size must be saved as a
 * Long, because restore casts the third entry with `as Long`.
 */
private val PickedFileSaver = listSaver<PickedFile?, Any>(
    save = { if (it == null) emptyList() else listOf(it.uri.toString(), it.name, it.size) },
    restore = { v ->
        if (v.isEmpty()) null
        else PickedFile(Uri.parse(v[0] as String), v[1] as String, v[2] as Long)
    },
)

/**
 * Upload screen: picks a file (GetContent), quotes the storage fee and hands
 * the upload to [TransferViewModel.upload].
 */
@Composable
fun UploadDataScreen(onBack: () -> Unit) {
    val ctx = rememberWalletCtx()
    val model = LocalTransfers.current
    // The model may be absent. In that case the screen shows as idle with no message or progress,
    // and the upload click does nothing once its checks pass.
    val busy = model?.busy ?: false
    val message = model?.message ?: ""
    val progress = model?.progress ?: ""
    val context = LocalContext.current
    // rememberSaveable: the picked file survives activity recreation.
    val picked = rememberSaveable(stateSaver = PickedFileSaver) { mutableStateOf<PickedFile?>(null) }
    // Private mode is on by default. The default of 90 days matches one of the three period chips,
    // so a chip shows as selected on first display.
    val privateMode = rememberSaveable { mutableStateOf(true) }
    val days = rememberSaveable { mutableStateOf(90L) }
    var pendingTx by remember { mutableStateOf("") }

    // Wallet-agent keys stored for the current wallet.
    val agentStore = remember(context) { AgentKeyStore(context.applicationContext) }
    // Holds the keyId of the chosen agent key. Null means the main-wallet chip is chosen.
    val selectedAgentKey = rememberSaveable { mutableStateOf<String?>(null) }
    // Each entry pairs a stored key with the label shown on its chip.
    var agentKeys by remember { mutableStateOf<List<Pair<StoredAgentKey, String>>>(emptyList()) }
    // On-chain key status; only keys still active there are offered.
    var chainKeys by remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    // Keyed on the address, so switching wallets cancels this load and starts it again. The master
    // key and the key records are read on the IO dispatcher. When a master key is present, each
    // label is the decrypted stored name; otherwise it is a lock followed by the first 14
    // characters of the keyId.
    LaunchedEffect(ctx.selected.value?.address) {
        val addr = ctx.selected.value?.address ?: return@LaunchedEffect
        val masterKey = withContext(Dispatchers.IO) { LoadMasterPrivateKey(ctx, addr).invoke(this) }
        val records = withContext(Dispatchers.IO) { LoadAgentKeyRecords(agentStore, addr).invoke(this) }
        agentKeys = records.map { k ->
            k to (masterKey?.let { AgentKeyName.decrypt(it, addr, k.name) } ?: "🔒 ${k.keyId.take(14)}")
        }
    }
    // Any failure from the API call, or a response without "keys", gives an empty list, and then
    // no agent key is offered. Entries that are not maps are dropped.
    LaunchedEffect(ctx.selected.value?.address) {
        val addr = ctx.selected.value?.address ?: return@LaunchedEffect
        chainKeys = runCatching {
            val res = ctx.api.getAgentKeys(addr)["keys"] ?: return@runCatching emptyList()
            jsonArrayToList(res).filterIsInstance<Map<String, Any>>()
        }.getOrDefault(emptyList())
    }
    // A key is usable only if it is on-chain, not revoked, active, unexpired,
    // and holds the create_intent/batch_commit/finalize grants.
    val nowSecs = System.currentTimeMillis() / 1000
    // Recomputed on every recomposition, against the time read just above. As an example, a record
    // with status missing, expires_at 0, revoked false and all three permissions passes. The same
    // record with expires_at 1,000 and a current time of 2,000 fails.
    val usableKeys = agentKeys.filter { (k, _) ->
        val c = chainKeys.find { it["key_id"]?.toString() == k.keyId } ?: return@filter false
        // A missing status counts as "active".
        val status = c["status"]?.toString() ?: "active"
        // A missing or non-numeric expiry becomes 0, which means no expiry.
        val exp = (c["expires_at"] as? Number)?.toLong() ?: 0L
        // The chain's permission list wins when it is a list; otherwise the permissions stored
        // locally with the key are checked.
        val perms = (c["permissions"] as? List<*>)?.map { it.toString() } ?: k.permissions
        // Only a Boolean true counts as revoked. A missing value or any other type passes.
        c["revoked"] != true && status == "active" && (exp == 0L || exp > nowSecs) &&
            listOf("create_intent", "batch_commit", "finalize").all { it in perms }
    }
    // Keyed on the usable key IDs, so it runs whenever that set changes. It drops a selection that
    // is no longer offered, so a hidden key is never sent with an upload. While the chain records
    // are still loading the set is empty, so a restored selection can be cleared here and come
    // back only through the preselect effect below.
    LaunchedEffect(usableKeys.map { it.first.keyId }) {
        if (selectedAgentKey.value != null && usableKeys.none { it.first.keyId == selectedAgentKey.value })
            selectedAgentKey.value = null
    }
    // Preselect this wallet's active key if it is still usable; otherwise the
    // main wallet (主钱包) stays selected.
    LaunchedEffect(ctx.selected.value?.address, usableKeys.map { it.first.keyId }) {
        val addr = ctx.selected.value?.address ?: return@LaunchedEffect
        // Runs only while nothing is chosen, so a key the user picked is never replaced. The
        // wallet's active key is taken only if it passed the usability filter.
        if (selectedAgentKey.value == null) {
            val active = agentStore.activeKeyId(addr)
            if (active != null && usableKeys.any { it.first.keyId == active })
                selectedAgentKey.value = active
        }
    }

    // ---- dynamic erasure config + fee quote ----
    var minerCount by remember { mutableStateOf(-1) }
    // -1 stands for an unknown count, both before the call returns and after it fails. That value
    // goes straight to erasureForMinerCount.
    LaunchedEffect(Unit) { minerCount = runCatching { ctx.api.getStorageMinerCount() }.getOrDefault(-1) }
    // Remembered per miner count, so the same pair instance keys the quote effect until the count
    // changes. first is the number of data shards and second the number of parity shards.
    val erasure = remember(minerCount) { StoragePipeline.erasureForMinerCount(minerCount) }
    // Fee quote: recomputed when file / params change. Uses ctx for chain access.
    var quoted by remember { mutableStateOf(-1L) }
    // Any change to the file, erasure pair, mode or period cancels the running quote and starts a
    // new one. A cancelled run rethrows, so a stale result never overwrites a newer one.
    LaunchedEffect(picked.value?.uri, picked.value?.size, erasure, privateMode.value, days.value) {
        val size = picked.value?.size ?: -1L
        // A missing, zero or unknown size, or a failed quote, yields -1, which feeLabel shows as
        // "…"; a cancelled quote writes nothing.
        quoted = if (size <= 0) -1L
        else runCatching {
            // StoragePipeline.SEGMENT_SIZE is 4,194,304 bytes (4 MiB). The duration is in seconds,
            // e.g. 90 days = 7,776,000.
            StoragePipeline.quoteFee(
                ctx.api, size, StoragePipeline.SEGMENT_SIZE,
                erasure.first, erasure.second,
                days.value * 86_400L,
            )
        }.getOrElse { if (it is CancellationException) throw it else -1L }
    }

    // GetContent returns null when the user backs out, and the previous pick is then kept.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The fallback name is the text after the last '/' of the URI's last path segment, or
            // "file" when the URI has no path segment. queryFileMeta receives it as the name to
            // use.
            val seg = uri.lastPathSegment?.substringAfterLast('/') ?: "file"
            val (name, size) = queryFileMeta(context, uri, seg)
            picked.value = PickedFile(uri, name, size)
        }
    }

    // The outer column scrolls the whole page. PageColumn lays out the content inside the page
    // padding.
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).pagePad()) {
    PageColumn {
        Column(verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.section)) {
            // ---- Drop zone / file picker ----
            RevealFade(message.isNotEmpty()) { ErrorCardContent(message) }
            RevealFade(progress.isNotEmpty()) { ProgressCardContent(progress) }
            val reduceMotion = rememberReduceMotion()
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(TalvitiaShape.block)
                    .background(if (picked.value == null) TalvitiaColors.surface else TalvitiaColors.brandSoft)
                    .then(
                        if (picked.value == null) Modifier.dashedBorder(shape = TalvitiaShape.block, color = TalvitiaColors.border)
                        else Modifier
                    )
                    .clickable(enabled = !busy) { pickFile.launch("*/*") }
                    .padding(horizontal = TalvitiaSpace.card, vertical = TalvitiaSpace.section),
                contentAlignment = Alignment.TopStart,
            ) {
            // The animation target is only whether a file is picked. Replacing one picked file
            // with another therefore updates the text without a transition.
            AnimatedContent(
                targetState = picked.value == null,
                transitionSpec = { revealSwap(reduceMotion) },
                label = "dropZone",
            ) { noFile ->
                if (noFile) {
                    Column(verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.related)) {
                        Text("拖放文件到此处", style = TalvitiaType.subtitle)
                        Text("或点击选择", style = TalvitiaType.caption, color = TalvitiaColors.onSurfaceMuted, maxLines = Int.MAX_VALUE)
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.row),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Chip("❖4 架构", active = true)
                            Chip("每分片 4 MB", active = true)
                        }
                        Text("需要复制引导密钥才能继续", style = TalvitiaType.footnote, color = TalvitiaColors.onSurfaceFaint, maxLines = Int.MAX_VALUE)
                    }
                } else {
                    // During the exit animation this branch can still be composed after picked has
                    // been cleared, for example by the upload callback. The early return skips it
                    // then.
                    val p = picked.value ?: return@AnimatedContent
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.section),
                    ) {
                        Column(modifier = Modifier.width(40.dp).padding(top = 2.dp)) {
                            Text(p.name, style = TalvitiaType.bodyEmph, color = TalvitiaColors.text, maxLines = Int.MAX_VALUE)
                            // The size is shown as a raw byte count.
                            Text("${p.size} B", style = TalvitiaType.caption, color = TalvitiaColors.onSurfaceFaint, maxLines = Int.MAX_VALUE)
                        }
                        Column(modifier = Modifier.width(40.dp), horizontalAlignment = Alignment.Start) {
                            StatusTag("准备上传")
                        }
                    }
                }
            }
            }

            // ---- Fee banner + upload CTA ----
            if (picked.value != null) {
                // The upload row appears only once a file is picked.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.row),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The label shows feeLabel(quoted), which is "…" while the quote is pending,
                    // has failed, or the size is not positive.
                    CapsuleButton(
                        text = if (busy) "上传中…" else "上传 · 预计 ${feeLabel(quoted)}",
                        onClick = {
                            val p = picked.value
                            if (p == null) pickFile.launch("*/*") else {
                                // Without a selected wallet the click does nothing.
                                val wallet = ctx.selected.value ?: return@CapsuleButton
                                if (p.size < 0) {
                                    // Size unknown: tell the user instead of doing nothing.
                                    model?.notify("无法读取文件大小，请重新选择文件")
                                    return@CapsuleButton
                                }
                                if (model != null) {
                                    val src = UriFileSource(context, p.uri, p.name, p.size)
                                    // The shard counts and the duration are the same values the
                                    // quote used, so the upload runs with the settings that were
                                    // priced. In private mode no agent key is sent, even if one
                                    // was chosen before the switch was turned on, because that
                                    // choice is kept.
                                    model.upload(
                                        api = ctx.api, store = ctx.store, agentStore = agentStore, wallet = wallet,
                                        source = src,
                                        privateMode = privateMode.value,
                                        dataShards = erasure.first,
                                        parityShards = erasure.second,
                                        durationSeconds = days.value * 86_400L,
                                        agentKeyId = if (privateMode.value) null else selectedAgentKey.value,
                                    ) {
                                        // The trailing callback clears the pick before onBack, so
                                        // the saved state does not bring the file back.
                                        picked.value = null
                                        onBack()
                                    }
                                }
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !busy,
                    )
                    // Cancel is shown only while an upload is busy, and it hands off to the model.
                    if (busy) {
                        CapsuleSecondary(text = "取消", onClick = { model?.cancel() }, modifier = Modifier.width(88.dp))
                    }
                }
            }

            // ---- Options panel ----
            SurfaceCard(contentPadding = PaddingValues(0.dp)) {
                Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
                    // 1. 隐私模式
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.row),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = TalvitiaSpace.iconTextGap),
                    ) {
                        // weight(1f) gives the texts the remaining width, which keeps the switch
                        // at the end of the row.
                        Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
                            Text(
                                "私密模式（加密存储）",
                                style = TalvitiaType.subtitle,
                                color = TalvitiaColors.text,
                                maxLines = Int.MAX_VALUE,
                            )
                            // The footnote follows the mode, so it changes at once when the switch
                            // is toggled.
                            Text(
                                if (privateMode.value)
                                    "文件在上传前于本机用钱包密钥加密。只有你能读取，任何网关都无法读取；网关承载的是不透明密文。"
                                else
                                    "公开模式：文件对所有网关和任何人都可读。此设置会记录在链上。",
                                style = TalvitiaType.footnote,
                                color = TalvitiaColors.onSurfaceFaint,
                                maxLines = Int.MAX_VALUE,
                            )
                        }
                        // Turning the switch off reveals the agent section below and changes the
                        // quote effect's keys.
                        TalvitiaSwitch(
                            checked = privateMode.value,
                            onChange = { privateMode.value = it },
                            accessibilityLabel = "私密模式",
                        )
                    }
                    SurfaceDivider()

                    // 2. 存储期限
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = TalvitiaSpace.related),
                    ) {
                        Text("存储期限", style = TalvitiaType.subtitle, color = TalvitiaColors.text, maxLines = Int.MAX_VALUE)
                        Text("到期后，网关可将分片标记为不可用。", style = TalvitiaType.footnote, color = TalvitiaColors.onSurfaceFaint, maxLines = Int.MAX_VALUE)
                        Spacer(modifier = Modifier.height(TalvitiaSpace.inline))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.row),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Each chip stores its period in days as a Long. The upload and the
                            // quote multiply it by 86,400, so 30 days is 2,592,000 seconds and 180
                            // days is 15,552,000.
                            listOf(30, 90, 180).forEach { d ->
                                Chip(
                                    title = "${d} 天",
                                    active = days.value == d.toLong(),
                                    onClick = { days.value = d.toLong() },
                                )
                            }
                        }
                    }
                    SurfaceDivider()

                    // 3. 纠删码
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = TalvitiaSpace.related),
                    ) {
                        Text("纠删码", style = TalvitiaType.subtitle, color = TalvitiaColors.text, maxLines = Int.MAX_VALUE)
                        Spacer(modifier = Modifier.height(TalvitiaSpace.inline))
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.control),
                        ) {
                            // The disabled button serves only as a badge for the total shard
                            // count. An erasure pair of (4, 2) shows ❖6.
                            CapsuleButton(
                                text = "❖${erasure.first + erasure.second}",
                                onClick = {},
                                modifier = Modifier.width(60.dp),
                                enabled = false,
                            )
                            // All numbers here come from the erasure pair. With (4, 2) the text
                            // shows k=4 and m=2.
                            Text(
                                "纠删码：从 k=${erasure.first} 个分片中恢复，最多允许丢失 m=${erasure.second} 个。总纠删分片数 ${erasure.first + erasure.second} = fanout(${erasure.first}+${erasure.second}) × 数据分片 ${1 + erasure.second}。实际分布一致，由网关/矿工在第 0 分片存储时赚取收益。",
                                style = TalvitiaType.caption,
                                color = TalvitiaColors.onSurfaceMuted,
                                maxLines = Int.MAX_VALUE,
                            )
                        }
                    }

                    // 4. Agent 验证（仅公开模式显示）
                    if (!privateMode.value) {
                        // The agent section exists only in public mode, which matches agentKeyId
                        // being sent only in that mode.
                        SurfaceDivider()
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = TalvitiaSpace.related),
                        ) {
                            Text("Agent 验证", style = TalvitiaType.subtitle, color = TalvitiaColors.text, maxLines = Int.MAX_VALUE)
                            Spacer(modifier = Modifier.height(TalvitiaSpace.inline))
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                // This chip is active while no key is chosen, and it is the
                                // default.
                                Chip(title = "主钱包", active = selectedAgentKey.value == null, onClick = { selectedAgentKey.value = null })
                                // Only keys that passed the usability filter get a chip. The title
                                // is the decrypted name or the lock fallback.
                                usableKeys.forEach { (key, name) ->
                                    Chip(
                                        title = name,
                                        active = selectedAgentKey.value == key.keyId,
                                        onClick = { selectedAgentKey.value = key.keyId },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    }
}

/**
 * A negative fee is the quote effect's sentinel for "no quote yet" and shows as "…". Zero or any
 * positive amount is formatted by formatGf and given the FAR unit.
 */
internal fun feeLabel(feeGf: Long): String {
    if (feeGf < 0) return "…"
    return "${formatGf(feeGf)} FAR"
}
