/*
 * Renders one collection's card: a title and subtitle read from the loose `col` map, a row of
 * three equally weighted buttons and, while this collection is the expanded one, a row per file in
 * `colFiles`. Expansion is driven by the shared `colOpen` state, which holds the id of the open
 * collection or an empty string. Opening a card starts a background load into `colFiles`. The
 * add-file button only writes the three dialog states, while both download buttons go through
 * `transfers` using the source selected in `ctx`.
 */
package io.talvitia.wallet.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.talvitia.wallet.R
import io.talvitia.wallet.ui.components.CapsuleSecondary
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Card body for a single collection: title, action buttons and, when expanded, its file list.
 */
internal class CollectionsTabColumnContent(
    private val col: Map<String, Any?>,
    private val cid: String,
    private val colFiles: SnapshotStateList<io.talvitia.wallet.data.Collections.CollectionFile>,
    private val scope: CoroutineScope,
    private val ctx: WalletCtx,
    private val anyBusy: Boolean,
    private val transfers: TransferViewModel?,
    private val context: Context,
    private val colOpen: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val addFileDialogFor: MutableState<String>,
    private val addFileIntent: MutableState<String>,
    private val addFileKey: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Falls back to the collection id when the map has no name or a null one; toString accepts
        // any stored value type.
        val name = col["name"]?.toString() ?: cid
        Text(name, style = TalvitiaType.bodyStrong)
        // A missing or empty description shows a dash, and the id is cut to 20 characters, so a
        // 64-character id shows only its first 20.
        val desc = col["description"]?.toString()?.takeIf { it.isNotEmpty() } ?: "—"
        Text("$desc · ${cid.take(20)}", color = TalvitiaColors.inkSub, style = TalvitiaType.micro)
        Spacer(Modifier.height(TalvitiaSpace.inline))
        Row(horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth()) {
            // The label and action follow `colOpen`: pressing on the open card resets it to an
            // empty string to collapse, and otherwise makes this id the open one, replacing any
            // other.
            CapsuleSecondary(if (colOpen.value == cid) "收起" else "文件", {
                if (colOpen.value == cid) colOpen.value = "" else {
                    colOpen.value = cid
                    // Load the collection's file list in the background
                    scope.launch { loadCollectionFiles(colFiles, ctx, cid, busy, message) }
                }
            }, enabled = !anyBusy, modifier = Modifier.weight(1f))
            CapsuleSecondary("挂文件", {
                // Records which collection the add-file dialog targets and clears its intent and
                // key inputs so they start empty.
                addFileDialogFor.value = cid; addFileIntent.value = ""; addFileKey.value = ""
            }, enabled = !anyBusy, modifier = Modifier.weight(1f))
            CapsuleSecondary("全部下载", {
                // Does nothing when no source is selected or `transfers` is null; downloads use
                // the app cache directory.
                ctx.selected.value?.let { src -> transfers?.downloadCollection(ctx.api, ctx.store, src, cid, context.cacheDir) }
            }, enabled = !anyBusy, modifier = Modifier.weight(1f))
        }
        if (colOpen.value == cid) {
            Spacer(Modifier.height(TalvitiaSpace.inline))
            // Shown while the list is empty, which also covers the time before the background load
            // fills it.
            if (colFiles.isEmpty()) Text("集合为空", color = TalvitiaColors.inkSub, style = TalvitiaType.micro)
            for (f in colFiles) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(f.fileName, style = TalvitiaType.caption)
                            if (f.encrypted) {
                                Spacer(Modifier.width(TalvitiaSpace.tight))
                                io.talvitia.wallet.ui.components.TalvitiaIcon(
                                    R.drawable.ic_lock, contentDescription = "已加密",
                                    tint = TalvitiaColors.accent, size = 14.dp
                                )
                            }
                        }
                        // A file with an error shows only that error in place of its size and
                        // shortened intent id.
                        Text(if (f.error.isNotEmpty()) f.error else "${formatBytes(f.fileSize)} · intent ${f.intentId.take(16)}",
                            color = TalvitiaColors.inkSub, style = TalvitiaType.micro)
                    }
                    // Files with an error get no save button.
                    if (f.error.isEmpty()) {
                        CapsuleSecondary("保存", {
                            // Saves one file by its intent id, under the same null conditions as
                            // the collection download.
                            ctx.selected.value?.let { src -> transfers?.download(ctx.api, ctx.store, src, f.intentId, context.cacheDir) }
                        }, enabled = !anyBusy, modifier = Modifier.width(64.dp))
                    }
                }
                Spacer(Modifier.height(TalvitiaSpace.tight))
            }
        }
    }
}
