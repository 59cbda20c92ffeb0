/*
 * Revokes one share: it fetches the selected wallet's private key, asks PrivateStorage to revoke
 * shareId through the API, then writes the outcome to the caller-owned message state and refreshes
 * the list.
 */
package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState

import io.talvitia.wallet.data.PrivateStorage
import io.talvitia.wallet.wallet.StoredWallet

internal class SharesTabRevoke(
    private val ctx: WalletCtx,
    private val wallet: StoredWallet,
    private val shareId: String,
    private val refreshShares: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
) {

    suspend fun revoke() {
        try {
            busy.value = true
            // A missing key becomes an exception, so it takes the same path as an API failure and
            // its text lands in message.
            val privateKey = ctx.store.privateKey(wallet.address)
                ?: throw IllegalStateException("私钥不可用")
            PrivateStorage.revokeShare(ctx.api, wallet.address, privateKey, shareId)
            message.value = "已撤销分享 $shareId"
            // Refresh runs only after a successful revoke.
            refreshShares()
        } catch (e: Exception) {
            message.value = e.message ?: "撤销失败"
        } finally {
            // Cleared in finally so busy resets on success and failure alike.
            busy.value = false
        }
    }
}
