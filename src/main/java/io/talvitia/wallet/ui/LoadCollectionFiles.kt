package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

import io.talvitia.wallet.data.Collections

/** 读取集合内文件清单到成员表。 */
internal suspend fun loadCollectionFiles(
    colFiles: SnapshotStateList<Collections.CollectionFile>,
    ctx: WalletCtx,
    cid: String,
    busyDelegate: MutableState<Boolean>,
    messageDelegate: MutableState<String>,
) {
    var busy by busyDelegate
    var message by messageDelegate
    // Busy is set before the request and cleared afterwards.
    busy = true
    try {
        // On failure the list stays empty and message holds the error.
        colFiles.clear()
        colFiles.addAll(Collections.collectionFiles(ctx.api, cid))
    } catch (e: Exception) {
        message = e.message ?: "读取失败"
    }
    // Not in a finally, so this runs after success or a caught Exception.
    busy = false
}
