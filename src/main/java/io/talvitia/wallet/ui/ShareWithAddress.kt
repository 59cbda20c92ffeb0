/*
 * Shares an intent with one recipient address using the wallet's private key, then shows the
 * resulting link and refreshes the share list. Progress and errors are reported through the busy
 * and message states passed in.
 */
package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState
import io.talvitia.wallet.data.PrivateStorage
import io.talvitia.wallet.wallet.StoredWallet

suspend fun shareWithAddress(
    ctx: WalletCtx,
    wallet: StoredWallet,
    refreshShares: () -> Unit,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    shareIntent: MutableState<String>,
    shareRecipient: MutableState<String>,
    shareBaseUrl: MutableState<String>,
    shareResult: MutableState<String>,
) {
    try {
        busy.value = true; message.value = ""
        // A missing key throws here, so the catch turns it into the message shown.
        val pk = ctx.store.privateKey(wallet.address) ?: error("私钥不可用")
        val result = PrivateStorage.shareWithAddress(
            ctx.api,
            wallet.address,
            pk,
            shareIntent.value.trim(),
            shareRecipient.value.trim(),
            shareBaseUrl.value.trim(),
            null,
        )
        shareResult.value = "已分享给 ${result.recipient}\n链接（含密钥片段，仅对方可用）：${result.url}"
        refreshShares()
    } catch (e: Exception) {
        message.value = e.message ?: "分享失败"
    } finally {
        // Runs after both success and failure, so the busy flag never stays set.
        busy.value = false
    }
}
