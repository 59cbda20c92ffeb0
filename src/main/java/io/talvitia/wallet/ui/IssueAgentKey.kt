/*
 * Issues an agent key in one suspend call. It makes a fresh key pair on the device, reads the
 * chain id and the wallet's nonce from the API, signs the registration with the wallet's private
 * key, posts it, and stores the result. Compose state objects carry the outcome: busy brackets the
 * work, message receives any exception text, and issued receives the new key with its fara_
 * authorization string.
 */
package io.talvitia.wallet.ui

import android.util.Base64
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import io.talvitia.wallet.chain.longOrZero
import io.talvitia.wallet.chain.str
import io.talvitia.wallet.crypto.AgentKeyName
import io.talvitia.wallet.crypto.Crypto
import io.talvitia.wallet.crypto.GoJson
import io.talvitia.wallet.crypto.TxSigner
import io.talvitia.wallet.security.KeystoreVault
import io.talvitia.wallet.wallet.AgentKeyStore
import io.talvitia.wallet.wallet.StoredAgentKey
import io.talvitia.wallet.wallet.StoredWallet
import io.talvitia.wallet.wallet.bytesToB64
import kotlinx.serialization.json.JsonObject

// 执行签发：本机生成 Agent 密钥 → 钱包私钥签名 → POST /agent-keys → 持久化 → 展示授权串。
internal suspend fun issueAgentKey(
    ctx: WalletCtx,
    wallet: StoredWallet,
    selectedPerms: SnapshotStateList<String>,
    dailyUnits: Long,
    totalUnits: Long,
    agentStore: AgentKeyStore,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    days: MutableState<String>,
    name: MutableState<String>,
    issued: MutableState<IssuedAgent?>,
) {
        try {
            // busy is set before any network call and cleared in finally, so it resets even when a
            // step throws.
            busy.value = true
            message.value = ""
            // A missing private key aborts here, before any key is generated or request sent, and
            // becomes the shown message.
            val masterKey = ctx.store.privateKey(wallet.address) ?: throw IllegalStateException("私钥不可用")
            // 1) 本地生成 Agent 密钥。
            val agent = Crypto.walletFromPrivateKey(Crypto.bytesToHex(Crypto.randomPrivateKey()))
            // 2) 拉 chain_id + 钱包账户 nonce。
            val status = ctx.api.getStatus()
            // Accepts either key spelling from the status response; if neither is present,
            // issuance stops.
            val chainId = str(status, "chainId") ?: str(status, "chain_id") ?: throw IllegalStateException("no chain_id")
            val acct = ctx.api.getAccount(wallet.address)
            // An account without a nonce field is signed with nonce 0.
            val nonce = longOrZero(acct, "nonce")
            // 3) 用钱包私钥签名注册请求。
            val perms = selectedPerms.sorted()
            val nowSec = System.currentTimeMillis() / 1000
            // A blank or non-numeric field falls back to 30 days; for example, "7" gives expiresAt
            // = now + 604800 seconds.
            val days = (days.value.toLongOrNull() ?: 30L)
            val expiresAt = nowSec + days * 86400L
            val baseName = name.value.trim().ifEmpty { "agent-${System.currentTimeMillis() / 1000}" }
            val encryptedName = AgentKeyName.encrypt(masterKey, wallet.address, baseName)
            val sig = TxSigner.signRegisterAgentKey(chainId, wallet.address, agent.publicKey, perms,
                dailyUnits, totalUnits, expiresAt, nonce, masterKey)
            // 4) 提交 /agent-keys（字段名为 snake_case）。
            val body = GoJson.marshal(GoJson.obj {
                put("chain_id", chainId)
                put("master", wallet.address)
                put("name", encryptedName)
                put("agent_pub", agent.publicKey)
                put("permissions", perms)
                put("daily_limit", dailyUnits)
                put("total_limit", totalUnits)
                put("expires_at", expiresAt)
                put("nonce", nonce)
                put("signature", sig)
            })
            val res = ctx.api.post("/agent-keys", body)
            val keyObj = res["key"] as? JsonObject
            val keyId = keyObj?.let { str(it, "key_id") }.orEmpty()
            // fara_ 授权串 = base64url(keyId|master|agent_address|agent_private_key)。
            val auth = "fara_" + Base64.encodeToString(
                "$keyId|${Crypto.normalizeAddress(wallet.address)}|${agent.address}|${agent.privateKey}".toByteArray(),
                Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
            )
            // 5) 持久化（agent 私钥经 KeystoreVault 加密）。
            if (keyId.isNotEmpty()) {
                val enc = bytesToB64(KeystoreVault.encrypt(agent.privateKey.toByteArray()))
                agentStore.save(StoredAgentKey(keyId, wallet.address, agent.address, agent.publicKey, enc,
                    encryptedName, perms, 0L, System.currentTimeMillis() / 1000))
            }
            issued.value = IssuedAgent(keyId, agent.address, agent.privateKey, auth)
        } catch (e: Exception) {
            message.value = e.message ?: "签发失败"
        } finally {
            busy.value = false
        }
}
