/*
 * Sends an already co-signed exec request and reports the wallet nonce the node returns. On
 * success it clears requestJson, then calls onChanged before onDismiss. On any exception the
 * message goes into result instead. Either way, submitting is reset in finally.
 */
package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState

import io.talvitia.wallet.chain.longOrZero
import io.talvitia.wallet.data.Multisig
import io.talvitia.wallet.ui.components.TalvitiaToast

import kotlinx.serialization.json.JsonObject

// Submit a co-signed exec request, then notify the parent and dismiss.
suspend fun submitMultisigExec(
    ctx: WalletCtx,
    json: String,
    toast: TalvitiaToast,
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
    submitting: MutableState<Boolean>,
    result: MutableState<String>,
    requestJson: MutableState<String?>,
) {
    submitting.value = true; result.value = ""
    try {
        val resp = Multisig.submitExec(ctx.api, json)
        // A response without a wallet object or nonce reports nonce 0.
        val nonce = (resp["wallet"] as? JsonObject)?.longOrZero("nonce") ?: 0L
        result.value = "执行成功 · 钱包 nonce → $nonce"
        toast.show("多签执行成功")
        requestJson.value = null
        onChanged()
        onDismiss()
    } catch (e: Exception) {
        result.value = "执行失败：" + (e.message ?: "未知错误")
    } finally {
        submitting.value = false
    }
}
