/*
 * Turns the form state for one multisig operation into an exec request string and hands it to the
 * other signers. The chosen op's fields are checked and built into a payload, then chain id and
 * the wallet's current nonce come from the node. The request is signed here only when the selected
 * wallet is a signer, then copied to the clipboard and passed to setRequest.
 */
package io.talvitia.wallet.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.compose.runtime.MutableState

import io.talvitia.wallet.chain.longOrZero
import io.talvitia.wallet.chain.str
import io.talvitia.wallet.data.Multisig
import io.talvitia.wallet.ui.components.TalvitiaToast
import io.talvitia.wallet.wallet.StoredWallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

// Generates the exec request and copies it to the clipboard for the other signers.
suspend fun execOpSubmit(
    ctx: WalletCtx,
    walletAddress: String,
    baseFee: Long,
    signers: List<String>,
    wallet: StoredWallet,
    context: Context,
    toast: TalvitiaToast,
    setRequest: (String) -> Unit,
    working: MutableState<Boolean>,
    error: MutableState<String>,
    op: MutableState<String>,
    amount: MutableState<String>,
    to: MutableState<String>,
    batchText: MutableState<String>,
    newThreshold: MutableState<String>,
    newSignersText: MutableState<String>,
) {
    // Clearing error first drops any message from an earlier attempt; the finally block resets
    // working on every path.
    working.value = true; error.value = ""
    try {
        // Build the payload for the chosen operation.
        val payload = when (op.value) {
            "transfer" -> {
                // A null from parseGf counts as bad input; zero or negative amounts are rejected
                // separately.
                val amt = parseGf(amount.value) ?: throw IllegalArgumentException("金额格式不正确")
                if (amt <= 0) throw IllegalArgumentException("金额必须大于 0")
                Multisig.transferPayload(to.value.trim(), amt)
            }
            "batch_transfer" -> {
                // Each line must split into exactly two comma fields, e.g. "addr, 1.5" gives the
                // pair ("addr", parsed 1.5); this size check runs before the empty-address filter.
                val pairs = batchText.value.lines().map { it.split(",") }.map { parts ->
                    if (parts.size != 2) throw IllegalArgumentException("批量格式：地址,金额FAR")
                    val v = parseGf(parts[1].trim()) ?: throw IllegalArgumentException("金额格式不正确：" + parts[1])
                    Pair(parts[0].trim(), v)
                }.filter { it.first.isNotEmpty() }
                if (pairs.isEmpty()) throw IllegalArgumentException("至少一条转账")
                Multisig.batchTransferPayload(pairs)
            }
            "update_threshold" -> {
                Multisig.updateThresholdPayload(
                    newThreshold.value.trim().toIntOrNull() ?: throw IllegalArgumentException("阈值必须是数字"),
                )
            }
            else /* update_signers */ -> {
                val signers = newSignersText.value.lines().map { it.trim() }.filter { it.isNotEmpty() }
                // A non-null result from signersError is used as the error message and stops the
                // build.
                Multisig.signersError(signers)?.let { throw IllegalArgumentException(it) }
                Multisig.updateSignersPayload(
                    signers,
                    newThreshold.value.trim().toIntOrNull() ?: throw IllegalArgumentException("阈值必须是数字"),
                )
            }
        }

        // The chain id is read from the node's status.
        val status = ctx.api.getStatus()
        // The camelCase key is tried first; with neither key the build fails before the nonce
        // lookup.
        val chainId = status.str("chainId") ?: status.str("chain_id")
            ?: throw IllegalStateException("chain did not report a chain_id")
        val multisig = ctx.api.get("/multisig/$walletAddress")
        // A missing or non-object wallet field falls back to nonce 0 instead of failing.
        val nonce = (multisig["wallet"] as? JsonObject)?.longOrZero("nonce") ?: 0L
        var request = Multisig.buildExecRequest(walletAddress, op.value, payload, chainId, nonce, baseFee)
        // If the chosen wallet is one of the signers, attach its own signature.
        if (signers.any { it.equals(wallet.address, true) }) {
            // A null key stops the build, so a listed signer never gets an unsigned request.
            val key = withContext(Dispatchers.IO) { fetchPrivateKey(ctx, wallet) } ?: throw IllegalStateException("私钥不可用")
            request = Multisig.signExecRequest(request, wallet.address, key)
        }
        // Copy the request to the clipboard.
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("talvitia-ms", request))
        toast.show("已生成并复制待签请求")
        setRequest(request)
    } catch (e: Exception) {
        // Every failure above ends here with its message shown through error, and setRequest is
        // not called.
        error.value = e.message ?: "生成失败"
    } finally {
        working.value = false
    }
}
