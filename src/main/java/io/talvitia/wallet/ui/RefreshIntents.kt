/*
 * Reloads the selected address's intents into an observable list, and clears it if the request or
 * parsing throws.
 */
package io.talvitia.wallet.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import io.talvitia.wallet.chain.jsonArrayToList

suspend fun refreshIntents(ctx: WalletCtx, myIntents: SnapshotStateList<Map<String, Any?>>) {
    val address = ctx.selected.value?.address ?: return
    try {
        val result = ctx.api.listUserIntents(address)
        val list = result["intents"]?.let { jsonArrayToList(it) } ?: emptyList<Any?>()
        myIntents.clear()
        // Non-map entries are dropped, and a missing intents key gives an empty list.
        myIntents.addAll(list.mapNotNull { it as? Map<String, Any?> })
    } catch (e: Exception) {
        myIntents.clear()
    }
}
