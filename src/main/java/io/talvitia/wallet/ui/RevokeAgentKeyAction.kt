/*
 * Revokes an agent key in several steps. It reads the master's private key, fetches the chain id
 * and the account nonce, signs a revoke over them, posts the JSON body, and only then updates the
 * local store and UI state. The MutableState fields are shared with the caller's UI: busy and
 * busyLabel mark progress, and message reports the result.
 */
package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState
import io.talvitia.wallet.chain.longOrZero
import io.talvitia.wallet.chain.str
import io.talvitia.wallet.crypto.GoJson
import io.talvitia.wallet.crypto.TxSigner
import io.talvitia.wallet.wallet.AgentKeyStore
import io.talvitia.wallet.wallet.StoredWallet
import kotlinx.coroutines.CoroutineScope

/** Revokes the agent key on chain, then drops it from the local store and clears it if it was active. */
internal class RevokeAgentKeyAction(
    private val ctx: WalletCtx,
    private val wallet: StoredWallet,
    private val keyId: String,
    private val agentStore: AgentKeyStore,
    private val refresh: () -> Unit,
    private val busyLabel: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val activeKeyId: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            busyLabel.value = "正在撤销…"
            busy.value = true
            message.value = ""
            // error() throws IllegalStateException, which the catch below turns into the shown
            // message.
            val privHex = ctx.store.privateKey(wallet.address) ?: error("私钥不可用")
            val status = ctx.api.getStatus()
            // The camelCase key is tried before the snake_case one.
            val chainId = str(status, "chainId") ?: str(status, "chain_id") ?: error("no chain_id")
            val account = ctx.api.getAccount(wallet.address)
            // This nonce goes into both the signature and the body, so the two carry the same
            // value.
            val nonce = longOrZero(account, "nonce")
            val sig = TxSigner.signRevokeAgentKey(chainId, keyId, wallet.address, nonce, privHex)
            val body = GoJson.marshal(
                GoJson.obj {
                    put("chain_id", chainId)
                    put("key_id", keyId)
                    put("master", wallet.address)
                    put("nonce", nonce)
                    put("signature", sig)
                },
            )
            // If the post throws, the key stays in the local store and activeKeyId is left
            // unchanged.
            ctx.api.post("/agent-keys/revoke", body)
            message.value = "已撤销 $keyId"
            agentStore.remove(keyId)
            // The stored active id and the in-memory state are both cleared, so they stay in step.
            if (activeKeyId.value == keyId) {
                agentStore.setActiveKeyId(null)
                activeKeyId.value = null
            }
            refresh()
        } catch (e: Exception) {
            message.value = e.message ?: "撤销失败"
        } finally {
            // busy is reset on success and on failure alike.
            busy.value = false
        }
    }
}
