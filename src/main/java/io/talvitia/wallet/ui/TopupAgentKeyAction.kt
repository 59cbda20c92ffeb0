/*
 * Sets a new on-chain total limit for an agent key, following the same steps as the revoke action.
 * It signs the chain id, key id, master, new total and nonce, then posts them to the top-up
 * endpoint. On success it reports the new limit, clears topupFor and calls refresh. Any exception
 * shows its message instead.
 */
package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState
import io.talvitia.wallet.chain.longOrZero
import io.talvitia.wallet.chain.str
import io.talvitia.wallet.crypto.GoJson
import io.talvitia.wallet.crypto.TxSigner
import io.talvitia.wallet.wallet.StoredWallet
import kotlinx.coroutines.CoroutineScope

/** Sets a new total limit for the agent key on chain; a limit of 0 or less means unlimited. */
internal class TopupAgentKeyAction(
    private val ctx: WalletCtx,
    private val wallet: StoredWallet,
    private val keyId: String,
    private val newTotal: Long,
    private val refresh: () -> Unit,
    private val busyLabel: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val topupFor: MutableState<Map<String, Any?>?>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Unlike the revoke action, message is not cleared here, so the previous text stays
            // while the call runs.
            busyLabel.value = "正在追加额度…"
            busy.value = true
            val privHex = ctx.store.privateKey(wallet.address) ?: error("私钥不可用")
            val status = ctx.api.getStatus()
            val chainId = str(status, "chainId") ?: str(status, "chain_id") ?: error("no chain_id")
            val account = ctx.api.getAccount(wallet.address)
            val nonce = longOrZero(account, "nonce")
            val sig = TxSigner.signTopupAgentKey(chainId, keyId, wallet.address, newTotal, nonce, privHex)
            val body = GoJson.marshal(
                GoJson.obj {
                    put("chain_id", chainId)
                    put("key_id", keyId)
                    put("master", wallet.address)
                    // The total sent here is the same newTotal that was signed at the line above.
                    put("total_limit", newTotal)
                    put("nonce", nonce)
                    put("signature", sig)
                },
            )
            ctx.api.post("/agent-keys/topup", body)
            // For example, a newTotal of 0 or -5 shows the unlimited text, while a positive total
            // is formatted by formatGf with a FAR suffix.
            message.value = "总额度已调整为 ${if (newTotal > 0L) "${formatGf(newTotal)} FAR" else "不限"}"
            // topupFor is cleared only on success, so after a failure it stays set.
            topupFor.value = null
            refresh()
        } catch (e: Exception) {
            // A null exception message falls back to the fixed failure text.
            message.value = e.message ?: "加额度失败"
        } finally {
            busy.value = false
        }
    }
}
