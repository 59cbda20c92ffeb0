/*
 * Two composable screens, one for shares and one for collections, keep their form fields and
 * loaded lists in remembered Compose state and pass that state to helper composables and loaders.
 * Each tab builds a loader lambda that launches a coroutine in the tab's own scope to refill a
 * state list. A LaunchedEffect keyed on the selected wallet's address runs that loader on first
 * composition and again whenever the address changes. Helpers receive the same MutableState
 * objects, so a write from a card, form or dialog recomposes the tab that owns it. The collections
 * tab also reads an optional app-wide transfers model, merges its busy flag, message and progress
 * with the local ones, and sends finished downloads to a save picker.
 */
package io.talvitia.wallet.ui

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
import kotlinx.coroutines.launch

@Composable
fun SharesTab(ctx: WalletCtx, modifier: Modifier) {
    // Coroutines launched from this scope are tied to the tab's composition, so pending loads and
    // card actions are cancelled when the tab leaves the screen.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // ── Shares state ──
    val shareIntent = remember { mutableStateOf("") }
    val shareBaseUrl = remember { mutableStateOf("") }
    val shareRecipient = remember { mutableStateOf("") }
    val shareResult = remember { mutableStateOf("") }
    // Each entry is one share as a loosely typed map, and the rows below read only "share_id" and
    // "revoked" from it. Being a snapshot list, it recomposes the tab when loadMyShares changes
    // it.
    val myShares = remember { mutableStateListOf<Map<String, Any?>>() }
    val message = remember { mutableStateOf("") }
    // Drives the progress bar and is handed to the form and every card, so any of them can mark
    // work in progress.
    val busy = remember { mutableStateOf(false) }

    // ── Shares loader ──
    val refreshShares: () -> Unit = remember(scope, ctx) {
        { scope.launch { loadMyShares(ctx, myShares) } }
    }

    // Reload whenever the selected wallet changes.
    val addr = ctx.selected.value?.address
    // Keyed on the address alone, so switching to a wallet with the same address does not reload.
    // A change to null, when no wallet is selected, does trigger a reload.
    LaunchedEffect(addr) {
        // The loader launches in the tab scope, not in this effect's scope, so a later address
        // change does not cancel a load that is already running.
        refreshShares()
    }

    Column(modifier) {
        PageColumn {
            Column(
                verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.section),
                horizontalAlignment = Alignment.Start,
            ) {
                if (busy.value) {
                    LinearProgressIndicator(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(3.dp),
                        color = TalvitiaColors.brand,
                        trackColor = TalvitiaColors.brandSoft,
                    )
                }
                // The card appears only for a non-empty message. SharesTabCaption receives the
                // state object itself rather than its current text.
                if (message.value.isNotEmpty()) {
                    SurfaceCard {
                        SharesTabCaption(message)
                    }
                }

                // ── Create share ──────────────────────────────────────
                SectionHeader("发起分享")
                SurfaceCard {
                    // SharesTabSurface returns a composable lambda that the trailing () invokes at
                    // once. It gets refreshShares and the form and status states, so it can reload
                    // the list after creating a share.
                    SharesTabSurface(ctx, scope, refreshShares, context, shareIntent, shareBaseUrl, busy, message, shareResult, shareRecipient)()
                }

                // ── My shares ─────────────────────────────────────────
                SectionHeader("我的分享", trailing = { SharesTabRefreshButton(refreshShares)() })
                // The empty card also shows before the first load finishes, because the list
                // starts out empty.
                if (myShares.isEmpty()) {
                    SurfaceCard {
                        DataTabsEmptyShares()
                    }
                }
                // Rows without a "share_id" are skipped; return@forEach ends only that iteration.
                myShares.forEach { s ->
                    val id = s["share_id"]?.toString() ?: return@forEach
                    // A row counts as revoked only when the value's string form is exactly "true",
                    // so a Boolean true or the string "true" match, while a missing key or any
                    // other value does not.
                    val revoked = s["revoked"]?.toString() == "true"
                    SurfaceCard(contentPadding = PaddingValues(TalvitiaSpace.card, TalvitiaSpace.inline)) {
                        // Each card captures its own id, so revoking targets that row even if the
                        // list reloads meanwhile.
                        with(SharesTabCardContent(revoked, ctx, scope, id, refreshShares, s, busy, message)) { invoke() }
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
    // Loaded intents that fill the picker in the attach-file dialog below.
    val myIntents = remember { mutableStateListOf<Map<String, Any?>>() }
    val colName = remember { mutableStateOf("") }
    val colDesc = remember { mutableStateOf("") }
    val colOpen = remember { mutableStateOf("") }
    // A single list shared by every collection card, not one list per collection.
    val colFiles = remember { mutableStateListOf<Collections.CollectionFile>() }
    // Holds the id of the collection whose attach dialog is open; an empty string means no dialog
    // is shown.
    val addFileDialogFor = remember { mutableStateOf("") }
    val addFileIntent = remember { mutableStateOf("") }
    val addFileKind = remember { mutableStateOf("file") }
    val addFileKey = remember { mutableStateOf("") }
    // Local create/attach message and progress; the banners below prefer
    // the app-level download model's own message/progress when present.
    val message = remember { mutableStateOf("") }
    var progress by remember { mutableStateOf("") } // download progress readout
    val busy = remember { mutableStateOf(false) }
    // The app-wide download model (may be absent; the guards below then
    // treat every download path as absent).
    val model = LocalTransfers.current
    // Treated as false when no model is provided, so downloads then never block the form.
    val downloading = model?.busy == true
    // Disabled while a local create/attach OR any download runs.
    val anyBusy = busy.value || downloading
    // Message/progress banners mirror the model first and fall back to the
    // local create/attach message/progress.
    val shownMessage = model?.message?.takeIf { it.isNotEmpty() } ?: message.value
    // For example, if the model's progress is "", takeIf yields null and the local progress is
    // shown instead; a null model gives the same fallback. shownMessage above resolves the same
    // way.
    val shownProgress = model?.progress?.takeIf { it.isNotEmpty() } ?: progress

    // A completed single download goes straight into the SAF save picker,
    // then the model's ready slot is cleared.
    val saver = rememberSafSaver(
        onSaved = { name -> message.value = "已保存 $name" },
        onCancelled = { n ->
            message.value = "已取消保存，剩余 $n 个文件未保存"
        },
    )
    // Keyed on the ready file. consumeReady runs after save returns, which changes the key to
    // null, so the effect restarts but the let block is skipped.
    LaunchedEffect(model?.readyFile) {
        model?.readyFile?.let { (name, file) ->
            saver.save(name, file)
            model.consumeReady()
        }
    }
    // Files of a multi-file download are saved one by one through the
    // save picker, then the batch is cleared.
    LaunchedEffect(model?.readyFiles) {
        // Files are handed to the saver in list order, and the batch is cleared only after the
        // last save call returns.
        model?.readyFiles?.let { files ->
            files.forEach { (name, file) -> saver.save(name, file) }
            model.consumeReadyFiles()
        }
    }

    // ── Collections loaders ──
    val refreshCollections: () -> Unit = remember(scope, ctx) {
        { scope.launch { refreshCollections(ctx, myCollections) } }
    }
    // Loads the intents offered in the attach dialog; it launches separately from the collections
    // loader.
    val refreshIntents: () -> Unit = remember(scope, ctx) {
        { scope.launch { refreshIntents(ctx, myIntents) } }
    }

    // Reload both lists whenever the selected wallet changes.
    val wallet = ctx.selected.value
    val addr = wallet?.address
    // Both loaders are launched without waiting, so the two lists may fill in either order.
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
                // Uses anyBusy, so the bar also shows while a model download runs with no local
                // work.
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
                    // ShownMessageText returns a function that is applied here to the card's
                    // receiver scope.
                    SurfaceCard { ShownMessageText(shownMessage)(this) }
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
                            Column { ShownProgressText(shownProgress)(this) }
                        }
                    }
                }

                // ── Create collection ─────────────────────────────────
                SectionHeader("创建集合")
                // Because the form receives anyBusy, creating a collection is blocked while any
                // download is running.
                SurfaceCard { CollectionFormContent(ctx, scope, refreshCollections, anyBusy, colName, colDesc, busy, message)(this) }

                // ── My collections + file management ──────────────────
                SectionHeader("我的集合")
                if (myCollections.isEmpty()) {
                    SurfaceCard {
                        DataTabsEmptyCollections()
                    }
                }
                myCollections.forEach { c ->
                    val id = c["collection_id"]?.toString() ?: return@forEach
                    SurfaceCard(contentPadding = PaddingValues(TalvitiaSpace.card, TalvitiaSpace.inline)) {
                        // The helper gets the shared file list, download model and dialog states,
                        // so a card can open the attach dialog by writing its id into
                        // addFileDialogFor. Its Content member is called with the helper as
                        // receiver.
                        with(
                            CollectionsTabColumnContent(
                                c, id, colFiles, scope, ctx, anyBusy, model, context, colOpen, busy, message,
                                addFileDialogFor, addFileIntent, addFileKey,
                            ),
                        ) { Content() }
                    }
                }

                // ── "挂文件进集合" picker (single) ──────────────
                if (addFileDialogFor.value.isNotEmpty()) {
                    // Snapshot the collection id so the coroutine still targets it after
                    // addFileDialogFor is reset to "".
                    val targetCollection = addFileDialogFor.value
                    // Confirm stays disabled until an intent is chosen and nothing is busy.
                    TalvitiaDialog(
                        onDismiss = remember { { addFileDialogFor.value = "" } },
                        title = "挂文件进集合",
                        body = "选择要挂进集合的已上传文件（需已 finalized）",
                        confirmText = "确定",
                        onConfirm = {
                            ctx.selected.value?.let { w ->
                                scope.launch {
                                    // Runs with the wallet read at confirm time and the
                                    // snapshotted collection id. If no wallet is selected, the let
                                    // block skips and the confirm does nothing.
                                    appendFileIntent(
                                        ctx, w, targetCollection, refreshCollections, busy,
                                        addFileIntent, addFileKind, addFileKey, message, addFileDialogFor, colOpen,
                                    )
                                }
                            }
                        },
                        confirmEnabled = addFileIntent.value.isNotEmpty() && !anyBusy,
                    ) {
                        // The picker writes the chosen intent, kind and key into the same states
                        // that appendFileIntent reads on confirm.
                        CollectionsTabDialogContent(myIntents, addFileIntent, addFileKind, addFileKey)
                    }
                }
            }
        }
    }
}
