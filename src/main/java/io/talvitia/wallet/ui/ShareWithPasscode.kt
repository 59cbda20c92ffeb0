/*
 * Creates a passcode share of an intent, shows the access code and link, then refreshes the share
 * list; the busy and message states report progress and errors.
 */
package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState
import io.talvitia.wallet.data.PrivateStorage
import io.talvitia.wallet.wallet.StoredWallet

suspend fun shareWithPasscode(
    ctx: WalletCtx,
    wallet: StoredWallet,
    refreshShares: () -> Unit,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    shareIntent: MutableState<String>,
    shareBaseUrl: MutableState<String>,
    shareResult: MutableState<String>,
) {
    try {
        busy.value = true; message.value = ""
        val pk = ctx.store.privateKey(wallet.address) ?: error("私钥不可用")
        // Inputs are trimmed first, so stray whitespace in the fields never reaches the share
        // request.
        val result = PrivateStorage.createPasscodeShare(
            ctx.api,
            wallet.address,
            pk,
            shareIntent.value.trim(),
            shareBaseUrl.value.trim(),
            null,
            false,
        )
        shareResult.value = "访问码：${result.accessCode}\n链接：${result.url}\n把访问码和链接一起发给对方。"
        // Runs only after a successful share, because any exception skips to the catch.
        refreshShares()
    } catch (e: Exception) {
        message.value = e.message ?: "分享失败"
    } finally {
        busy.value = false
    }
}
