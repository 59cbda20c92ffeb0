/*
 * Extends an agent key's expiry. It reads the master private key, fetches the chain id and account
 * nonce, signs the extension, posts it, then refreshes. Any failing step puts its message into the
 * shared message state, and busy is cleared in finally.
 */
package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState

import io.talvitia.wallet.chain.longOrZero
import io.talvitia.wallet.chain.str
import io.talvitia.wallet.crypto.GoJson
import io.talvitia.wallet.crypto.TxSigner
import io.talvitia.wallet.wallet.StoredWallet

internal suspend fun extendKey(
    ctx: WalletCtx,
    wallet: StoredWallet,
    keyId: String,
    refresh: () -> Unit,
    busyLabel: MutableState<String>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
) {
    try {
        busyLabel.value = "正在延长有效期…"
        busy.value = true
        message.value = ""
        // A missing key throws here and is caught below, so the error text becomes the message.
        val priv = ctx.store.privateKey(wallet.address) ?: error("私钥不可用")

        val status = ctx.api.getStatus()
        // Either field name is accepted; if both are missing, the request aborts before signing.
        val chainId = (status.str("chainId") ?: status.str("chain_id")) ?: error("no chain_id")
        val account = ctx.api.getAccount(wallet.address)
        val nonce = account.longOrZero("nonce")

        // New expiry: 30 days (2592000 s) from now, in unix seconds.
        val newExpires = System.currentTimeMillis() / 1000L + 2592000L

        // The same chainId, keyId, address, expiry and nonce go into both the signature and the
        // body.
        val sig = TxSigner.signExtendAgentKey(chainId, keyId, wallet.address, newExpires, nonce, priv)
        val body = GoJson.marshal(GoJson.obj { ExtendBodyFields(chainId, keyId, wallet, newExpires, nonce, sig)(it) })
        ctx.api.post("/agent-keys/extend", body)
        message.value = "已延长至 ${formatEpochUnix(newExpires)}"
        // Runs only after the post succeeds.
        refresh()
    } catch (e: Exception) {
        // An exception with no message falls back to this fixed text.
        message.value = e.message ?: "延长失败"
    } finally {
        busy.value = false
    }
}
