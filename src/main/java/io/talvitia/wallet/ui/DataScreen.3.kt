package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import io.talvitia.wallet.chain.jsonArrayToList
import io.talvitia.wallet.ui.anim.RevealFade
import io.talvitia.wallet.ui.components.CapsuleButton
import io.talvitia.wallet.ui.components.CapsuleSecondary
import io.talvitia.wallet.ui.components.PageColumn
import io.talvitia.wallet.ui.components.SectionHeader
import io.talvitia.wallet.ui.components.SurfaceCard
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

@Composable
private fun FilesTab(
    ctx: WalletCtx,
    modifier: Modifier,
    onOpenShareLink: () -> Unit,
    onUpload: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val android = LocalContext.current
    val uploadVm = LocalTransfers.current
    val myIntents = remember { mutableStateListOf<Map<String, Any?>>() }
    // An empty string means no detail dialog is shown. Dismissing resets it to "".
    var detailFor by remember { mutableStateOf("") }
    // With no uploadVm present, this counts as not writing, so the buttons stay enabled.
    val writing = uploadVm?.busy == true
    val message = uploadVm?.message.orEmpty()
    val progress = uploadVm?.progress.orEmpty()

    // 保存结果回报到 uploadVm，由下方的消息行显示。
    val onSaved: (String) -> Unit = { mode -> uploadVm?.notify("已保存 $mode") }
    val onCancelled: (Int) -> Unit = { pendingCount ->
        uploadVm?.notify(
            if (pendingCount > 0) "已取消保存，剩余 ${pendingCount} 个文件未保存" else "已取消保存（文件未写出）",
        )
    }
    val saveToFile = rememberSafSaver(onSaved = onSaved, onCancelled = onCancelled)

    // 有待写出的文件时交给 SAF 保存，然后清除待写状态。
    val readyFile = uploadVm?.readyFile
    // Keyed on the pending file, so this runs again whenever a new file becomes ready.
    // consumeReady() comes after save() so the pending state is cleared only once the save has
    // been handed off.
    LaunchedEffect(readyFile) {
        uploadVm?.readyFile?.let {
            saveToFile.save(it.first, it.second)
            uploadVm.consumeReady()
        }
    }

    fun refresh() {
        // A response with no "intents" array gives an empty list, and entries that are not maps
        // are dropped. clear() then addAll() replaces the whole list, never merging with the old
        // one.
        scope.launch { refreshIntents(ctx, onIntents = { resp: JsonObject ->
            val list = ((resp["intents"]?.let { jsonArrayToList(it) }) ?: emptyList<Any>())
                .filterIsInstance<Map<String, Any?>>()
            myIntents.clear(); myIntents.addAll(list)
        }) }
    }

    // Also runs on first composition, and reloads orders whenever the selected address changes.
    LaunchedEffect(ctx.selected.value?.address) { refresh() }
    // 传输结束（busy 变为 false）后刷新一次订单列表。
    LaunchedEffect(uploadVm?.busy) {
        // Fires only when busy is exactly false. A missing uploadVm gives null and does not
        // refresh. This also runs on first composition if no transfer is running.
        if (uploadVm?.busy == false) refresh()
    }

    Column(modifier = modifier) {
        PageColumn {
            Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(TalvitiaSpace.section)) {

                SectionHeader("我的数据", subtitle = "已上传的存储订单")
                CapsuleButton("上传数据", onClick = onUpload, enabled = !writing, modifier = Modifier.fillMaxWidth())
                if (writing) {
                    androidx.compose.material3.LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth().height(3.dp),
                        color = TalvitiaColors.brand,
                        trackColor = TalvitiaColors.brandSoft,
                    )
                }
                RevealFade(visible = message.isNotEmpty()) { MessageLine(message) }
                RevealFade(visible = progress.isNotEmpty()) { ProgressLine(progress) }
                CapsuleSecondary(
                    text = "打开分享链接 / 用 intent 下载",
                    onClick = onOpenShareLink,
                    enabled = !writing,
                    modifier = Modifier.fillMaxWidth(),
                )

                // ── 用量统计 ──
                if (myIntents.isNotEmpty()) {
                    // Keyed on a toList() copy, not the state list itself. The list object stays
                    // the same across clear/addAll, so keying on it would never recompute usage
                    // when the contents change.
                    val usage = remember(myIntents.toList()) { computeUsage(myIntents) }
                    SurfaceCard(
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(TalvitiaSpace.card, TalvitiaSpace.row),
                    ) {
                        UsageCard(usage, android, saveToFile, uploadVm, myIntents)
                    }
                }

                // —— 我的文件 ——
                SectionHeader(
                    title = "我的文件",
                    trailing = { FilesHeaderActions(onRefresh = { refresh() }) },
                )
                if (myIntents.isEmpty()) {
                    SurfaceCard(contentPadding = androidx.compose.foundation.layout.PaddingValues(0.dp)) {
                        FilesEmptyCard()
                    }
                } else {
                    SurfaceCard(
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(TalvitiaSpace.card, TalvitiaSpace.tight),
                    ) {
                        FilesList(myIntents, android, ctx, uploadVm, writing, onOpenDetail = { detailFor = it })
                    }
                }
            }
        }
    }

    // —— 详情 dialog ——
    if (detailFor.isNotEmpty()) {
        IntentDetailDialog(ctx, detailFor, onDismiss = { detailFor = "" }, onRefresh = { refresh() })
    }

}
