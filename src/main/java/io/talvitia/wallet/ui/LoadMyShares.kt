/*
 * Replaces the observed share list with the selected wallet's shares, and skips the reload when no
 * wallet is selected.
 */
package io.talvitia.wallet.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

import io.talvitia.wallet.data.PrivateStorage

internal suspend fun loadMyShares(ctx: WalletCtx, myShares: SnapshotStateList<Map<String, Any?>>) {
    val addr = ctx.selected.value?.address ?: return
    try {
        myShares.clear()
        myShares.addAll(PrivateStorage.listMyShares(ctx.api, addr))
    } catch (e: Exception) {
        // On failure the list ends up empty, never stale.
        myShares.clear()
    }
}
