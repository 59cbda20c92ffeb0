/*
 * Submits a signed transfer. It loads the wallet's private key off the main thread, reads the
 * account's nonce and balance and the chain id, signs the payload, posts it to /transfer, then
 * saves the recipient as a contact. Busy is true for the whole call and is cleared in finally. Any
 * exception's message goes into message, and the screen does not navigate back.
 */
package io.talvitia.wallet.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import io.talvitia.wallet.chain.longOrZero
import io.talvitia.wallet.chain.str
import io.talvitia.wallet.crypto.GoJson
import io.talvitia.wallet.ui.components.TalvitiaToast
import io.talvitia.wallet.wallet.ContactStore
import io.talvitia.wallet.wallet.StoredWallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class TransferSubmitter(
    private val ctx: WalletCtx,
    private val wallet: StoredWallet,
    private val context: Context,
    private val toast: TalvitiaToast,
    private val onBack: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val amount: MutableState<String>,
    private val feeUnits: MutableState<Long>,
    private val to: MutableState<String>,
) {
    /**
     * The old message is cleared first so a stale error goes away. A null key aborts before any
     * network call.
     */
    suspend fun submit() { busy.value = true; try { message.value = ""; val priv = withContext(Dispatchers.IO) { loadPrivateKey(ctx, wallet) } ?: throw IllegalStateException("私钥不可用"); val acc = ctx.api.getAccount(wallet.address); val nonce = acc.longOrZero("nonce")
                val u = parseGf(amount.value)
                    ?: throw IllegalArgumentException("金额必须是正数（最多 8 位小数）")
                if (u <= 0L) throw IllegalArgumentException("金额必须大于 0")
                // The balance must cover the amount plus the fee. For example, with u=100, fee=5
                // and bal=104, the transfer is rejected.
                val fee = feeUnits.value; val bal = acc.longOrZero("balance"); if (u + fee > bal) throw IllegalArgumentException("余额不足：需要 ${formatGf(u + fee)} FAR，当前 ${formatGf(bal)} FAR")
                val status = ctx.api.getStatus()
                // Either spelling of the key is accepted, and camelCase is tried first.
                val chainId = status.str("chainId") ?: status.str("chain_id")
                    ?: throw IllegalStateException("chain did not report a chain_id")
                // The returned toValue, not the raw input state, is used for both the body and the
                // contact.
                val (toValue, sig, pub) = withContext(Dispatchers.Default) { signTransferPayload(chainId, wallet, u, nonce, fee, priv, to) }
                // The contact, toast and back navigation run only if post returns without
                // throwing.
                val body = GoJson.marshal(GoJson.obj { put("from", wallet.address); put("to", toValue); put("amount", u); put("nonce", nonce); put("fee", fee); put("signature", sig); put("public_key", pub) }); ctx.api.post("/transfer", body); ContactStore(context).add(toValue, "收款人 ${toValue.take(6)}"); ctx.reloadContacts(); toast.show("转账已提交，入账需等待出块"); onBack() } catch (e: Exception) { message.value = e.message ?: "转账失败" } finally { busy.value = false } }
}
