/*
 * Appends this wallet's signature to the pasted multisig request. The private key is fetched off
 * the main thread, and every result goes back through the caller's shared states.
 */
package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState
import io.talvitia.wallet.data.Multisig
import io.talvitia.wallet.ui.components.TalvitiaToast
import io.talvitia.wallet.wallet.StoredWallet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 向多签内某个待签 request 追加本钱包签名。
internal suspend fun signMultisig(
    wallet: StoredWallet, ctx: WalletCtx, toast: TalvitiaToast,
    showAddSig: MutableState<Boolean>, requestJson: MutableState<String?>,
    pasted: MutableState<String>, error: MutableState<String>,
) {
    try {
        val req = pasted.value.trim(); val addr = wallet.address
        // A null key throws, so the catch puts 私钥不可用 into error.
        val key = withContext(Dispatchers.IO) {
            fetchPrivateKey(ctx, wallet)
        } ?: throw IllegalStateException("私钥不可用")
        requestJson.value = Multisig.signExecRequest(req, addr, key); toast.show("已追加签名")
        // The dialog closes only after signing succeeds, so on failure it stays open with the
        // error.
        showAddSig.value = false
    } catch (e: Exception) { error.value = e.message ?: "签名失败" }
}
