/*
 * Replaces the observable collections list with the selected address's current collections, or
 * empties it on failure.
 */
package io.talvitia.wallet.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import io.talvitia.wallet.data.Collections

suspend fun refreshCollections(ctx: WalletCtx, myCollections: SnapshotStateList<Map<String, Any?>>) {
    // Without a selected wallet, the list keeps its old contents.
    val address = ctx.selected.value?.address ?: return
    try {
        val list = Collections.listMine(ctx.api, address)
        myCollections.clear(); myCollections.addAll(list)
    } catch (e: Exception) {
        myCollections.clear()
    }
}
