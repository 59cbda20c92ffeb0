package io.talvitia.wallet.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import io.talvitia.wallet.data.Collections
import io.talvitia.wallet.ui.components.*
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun SharesTab(ctx: WalletCtx, modifier: Modifier) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // ── Shares state ──
    var shareIntent by remember { mutableStateOf("") }
    var shareBaseUrl by remember { mutableStateOf("") }
    var shareRecipient by remember { mutableStateOf("") }
    var shareResult by remember { mutableStateOf("") }
    val myShares = remember { mutableStateListOf<Map<String, Any?>>() }
    var message by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    // ── Shares loader ──
    val refreshShares: () -> Unit = remember(scope, ctx) {
        { scope.launch { sharesRefresh(ctx, myShares) } }
    }

    // Reload whenever the selected wallet changes.
    val addr = ctx.selected.value?.address
    // Runs on first composition and again on every address change, including to null.
    LaunchedEffect(addr) {
        refreshShares()
    }

    Column(modifier) {
        PageColumn {
            Column(
                verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.section),
                horizontalAlignment = Alignment.Start,
            ) {
                // One busy flag covers both create and revoke, so neither can start while the
                // other runs.
                if (busy) {
                    LinearProgressIndicator(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(3.dp),
                        color = TalvitiaColors.brand,
                        trackColor = TalvitiaColors.brandSoft,
                    )
                }
                if (message.isNotEmpty()) {
                    SurfaceCard {
                        Text(
                            message,
                            style = Typo.body(TalvitiaColors.text),
                        )
                    }
                }

                // ── Create share ──────────────────────────────────────
                SectionHeader("发起分享")
                SurfaceCard {
                    Column(verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline)) {
                        TalvitiaTextField(label = "文件 intent", value = shareIntent, onValueChange = { shareIntent = it })
                        TalvitiaTextField(label = "接收方 (可空)", value = shareRecipient, onValueChange = { shareRecipient = it })
                        TalvitiaTextField(label = "链接前缀 (可空)", value = shareBaseUrl, onValueChange = { shareBaseUrl = it })
                        // Enabled only with a non-empty intent and no running create or revoke.
                        TalvitiaButton(
                            label = "创建分享",
                            onClick = {
                                scope.launch {
                                    // busy is cleared whether the create succeeded or failed, and
                                    // the list is reloaded either way.
                                    busy = true
                                    shareCreate(ctx, shareIntent, shareRecipient, shareBaseUrl)
                                        .onSuccess { shareResult = it }
                                        .onFailure { message = it.message ?: "" }
                                    // On failure the previous shareResult stays visible next to
                                    // the error. A failure with no message leaves the banner
                                    // hidden.
                                    busy = false
                                    refreshShares()
                                }
                            },
                            enabled = shareIntent.isNotEmpty() && !busy,
                            loading = busy,
                            loadingLabel = "创建中…",
                        )
                        if (shareResult.isNotEmpty()) {
                            Text(
                                shareResult,
                                style = Typo.body(TalvitiaColors.text),
                            )
                            // Copies the share result text as plain text labelled "share".
                            TextButton(onClick = {
                                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                clipboard.setPrimaryClip(ClipData.newPlainText("share", shareResult))
                            }) {
                                Text("复制")
                            }
                        }
                    }
                }

                // ── My shares ─────────────────────────────────────────
                SectionHeader("我的分享", trailing = {
                    TextButton(onClick = refreshShares) {
                        Text("刷新")
                    }
                })
                // The empty card also shows until the first load fills the list.
                if (myShares.isEmpty()) {
                    SurfaceCard {
                        EmptyInline("暂无分享")
                    }
                }
                myShares.forEach { s ->
                    val id = s["share_id"]?.toString() ?: return@forEach
                    // Either a Boolean true or the string "true" marks it revoked. Missing or any
                    // other value means active.
                    val revoked = s["revoked"]?.toString() == "true"
                    SurfaceCard(contentPadding = PaddingValues(TalvitiaSpace.card, TalvitiaSpace.inline)) {
                        ShareItem(
                            share = s,
                            id = id,
                            revoked = revoked,
                            busy = busy,
                            onRevoke = {
                                scope.launch {
                                    busy = true
                                    // Each item captures its own id, so revoking targets that row
                                    // even if the list reloads meanwhile.
                                    shareRevoke(ctx, id).onFailure { message = it.message ?: "" }
                                    busy = false
                                    refreshShares()
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun CollectionsTab(ctx: WalletCtx, modifier: Modifier) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // ── Collections state ──
    val myCollections = remember { mutableStateListOf<Map<String, Any?>>() }
    val myIntents = remember { mutableStateListOf<Map<String, Any?>>() }
    var colName by remember { mutableStateOf("") }
    var colDesc by remember { mutableStateOf("") }
    var colOpen by remember { mutableStateOf("") }
    val colFiles = remember { mutableStateListOf<Collections.CollectionFile>() }
    var addFileDialogFor by remember { mutableStateOf("") }
    var addFileIntent by remember { mutableStateOf("") }
    var addFileKind by remember { mutableStateOf("file") }
    var addFileKey by remember { mutableStateOf("") }
    // Local create/attach message and progress; the banners below prefer
    // the app-level download model's own message/progress when present.
    var message by remember { mutableStateOf("") }
    var progress by remember { mutableStateOf("") } // download progress readout
    var busy by remember { mutableStateOf(false) }
    // The app-wide download model (may be absent; the guards below then
    // treat every download path as absent).
    val model = LocalTransfers.current
    // Only a present model that reports busy counts as downloading.
    val downloading = model?.busy == true
    // Disabled while a local create/attach OR any download runs.
    val anyBusy = busy || downloading
    // Message/progress banners mirror the model first and fall back to the
    // local create/attach message/progress.
    val shownMessage = model?.message?.takeIf { it.isNotEmpty() } ?: message
    // An empty model string counts as absent, so the local value shows instead.
    val shownProgress = model?.progress?.takeIf { it.isNotEmpty() } ?: progress

    // A completed single download goes straight into the SAF save picker,
    // then the model's ready slot is cleared.
    val saver = rememberSafSaver(
        onSaved = { name -> message = "已保存 $name" },
        onCancelled = { n ->
            message = "已取消保存，剩余 $n 个文件未保存"
        },
    )
    // consumeReady nulls readyFile, which re-runs this effect with null, and the let then skips.
    LaunchedEffect(model?.readyFile) {
        model?.readyFile?.let { (name, file) ->
            saver.save(name, file)
            model.consumeReady()
        }
    }
    // Files of a multi-file download are saved one by one through the
    // save picker, then the batch is cleared.
    LaunchedEffect(model?.readyFiles) {
        // Files go to the save picker in list order before the batch is cleared.
        model?.readyFiles?.let { files ->
            files.forEach { (name, file) -> saver.save(name, file) }
            model.consumeReadyFiles()
        }
    }

    // ── Collections loaders ──
    val refreshCollections: () -> Unit = remember(scope, ctx) {
        { scope.launch { collectionsRefresh(ctx, myCollections) } }
    }
    val refreshIntents: () -> Unit = remember(scope, ctx) {
        { scope.launch { intentsRefresh(ctx, myIntents) } }
    }

    // Reload both lists whenever the selected wallet changes.
    val wallet = ctx.selected.value
    val addr = wallet?.address
    // Both lists reload together on first composition and whenever the wallet address changes.
    LaunchedEffect(addr) {
        refreshCollections()
        refreshIntents()
    }

    // ── Collections layout ──
    Column(modifier) {
        PageColumn {
            Column(
                verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.section),
                horizontalAlignment = Alignment.Start,
            ) {
                if (anyBusy) {
                    LinearProgressIndicator(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(3.dp),
                        color = TalvitiaColors.brand,
                        trackColor = TalvitiaColors.brandSoft,
                    )
                }
                if (shownMessage.isNotEmpty()) {
                    SurfaceCard {
                        Text(
                            shownMessage,
                            style = Typo.body(TalvitiaColors.text),
                        )
                    }
                }
                // "Work is happening" readout while a download runs.
                if (shownProgress.isNotEmpty()) {
                    SurfaceCard {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                strokeWidth = 2.dp,
                                color = TalvitiaColors.brand,
                            )
                            Spacer(Modifier.width(TalvitiaSpace.inline))
                            Text(
                                shownProgress,
                                style = Typo.bodyStrong(TalvitiaColors.text),
                            )
                        }
                    }
                }

                // ── Create collection ─────────────────────────────────
                SectionHeader("创建集合")
                SurfaceCard {
                    Column(verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline)) {
                        Text(
                            "将已上传文件汇集为一个集合（UnixFS fork：文件名→数据指针）。",
                            style = Typo.caption(TalvitiaColors.text2),
                        )
                        TalvitiaTextField(label = "名称 (可空)", value = colName, onValueChange = { colName = it })
                        TalvitiaTextField(label = "描述 (可空)", value = colDesc, onValueChange = { colDesc = it })
                        TalvitiaButton(
                            label = "创建集合",
                            onClick = {
                                scope.launch {
                                    busy = true
                                    // collectionCreate's returned string goes straight into the
                                    // banner, whether it reports success or an error.
                                    message = collectionCreate(ctx, colName, colDesc)
                                    busy = false
                                    refreshCollections()
                                }
                            },
                            enabled = !anyBusy,
                            loading = busy,
                            loadingLabel = "创建中…",
                        )
                    }
                }

                // ── My collections + file management ──────────────────
                SectionHeader("我的集合")
                if (myCollections.isEmpty()) {
                    SurfaceCard {
                        EmptyInline("创建集合后显示")
                    }
                }
                myCollections.forEach { c ->
                    val id = c["collection_id"]?.toString() ?: return@forEach
                    SurfaceCard(contentPadding = PaddingValues(TalvitiaSpace.card, TalvitiaSpace.inline)) {
                        CollectionItem(
                            collection = c,
                            id = id,
                            files = colFiles,
                            open = colOpen == id,
                            // Opening a collection toggles it and lists its files.
                            onOpen = {
                                colOpen = if (colOpen == id) "" else id
                                if (colOpen == id) {
                                    scope.launch {
                                        // colFiles is one list shared by every collection (only
                                        // one can be open), so clear it before loading so another
                                        // collection's files never show under this one.
                                        colFiles.clear()
                                        // Any failure is swallowed and the open collection shows
                                        // an empty file list.
                                        try {
                                            val msg = ffiCall {
                                                FfiBridge.collectionFiles(id)
                                            }.getOrThrow()
                                            // The snapshot-backed list is mutated on the main
                                            // dispatcher.
                                            withContext(Dispatchers.Main) {
                                                // Entries with a blank name are dropped.
                                                colFiles.addAll(collectionParseFiles(msg).filter { it.name.isNotBlank() })
                                            }
                                        } catch (_: Exception) {
                                        }
                                    }
                                }
                            },
                            // Fresh selection, then open the attach dialog for this collection.
                            onAddFile = {
                                addFileIntent = ""
                                addFileKey = ""
                                addFileDialogFor = id
                            },
                            busy = anyBusy,
                            // The file download is handed off to the app-level model.
                            onOpenFile = { m, name, _ ->
                                if (onGuardBlocked(context)) {
                                    message = "离线状态下不可打开集合文件；在设置 → 应用隐私开启联网节点后重试"
                                } else if (anyBusy) {
                                    message = "操作进行中，稍后再试"
                                } else {
                                    model?.startCollectionOpen(id, m, name)
                                }
                            },
                            baseBusy = busy,
                            message = message,
                            dialogIntentId = addFileDialogFor,
                        )
                    }
                }

                // ── "挂文件进集合" picker (single) ──────────────
                if (addFileDialogFor.isNotEmpty()) {
                    // Snapshot the collection id so the coroutine still targets it after
                    // addFileDialogFor is reset to "" below.
                    val targetCollection = addFileDialogFor
                    // Only the target collection is a key here. The intent, kind and key are state
                    // reads inside the lambda, so confirm sees the values current at click time
                    // without rebuilding the callback.
                    val onConfirm: () -> Unit = remember(ctx, scope, targetCollection, refreshCollections) {
                        {
                            // With no selected wallet the confirm does nothing and the dialog
                            // stays open.
                            ctx.selected.value?.let { w ->
                                scope.launch {
                                    busy = true
                                    message = attachCollectionFile(ctx, w, targetCollection, addFileIntent, addFileKind, addFileKey)
                                    busy = false
                                    addFileDialogFor = ""
                                    // The open file list was loaded before the attach and is only
                                    // filled on open, so collapse it; reopening reloads the files.
                                    if (colOpen == targetCollection) colOpen = ""
                                    refreshCollections()
                                }
                            }
                        }
                    }
                    TalvitiaDialog(
                        onDismiss = remember { { addFileDialogFor = "" } },
                        title = "挂文件进集合",
                        body = "选择要挂进集合的已上传文件（需已 finalized）",
                        confirmText = "确定",
                        onConfirm = onConfirm,
                        confirmEnabled = addFileIntent.isNotEmpty() && !anyBusy,
                    ) {
                        AddFileDialogBody(
                            myIntents = myIntents,
                            addFileIntent = addFileIntent,
                            onIntentChange = { addFileIntent = it },
                            addFileKind = addFileKind,
                            onKindChange = { addFileKind = it },
                            addFileKey = addFileKey,
                            onKeyChange = { addFileKey = it },
                        )
                    }
                }
            }
        }
    }
}
