/*
 * Refreshes agent-key state for the selected wallet. It loads the gateway key list into keys, then
 * reads the master key and stored key records on the IO dispatcher to build a name for each key
 * id, and finally sets the active key id. Any exception skips the remaining steps and shows a
 * load-failure message.
 */
package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import io.talvitia.wallet.chain.jsonArrayToList
import io.talvitia.wallet.crypto.AgentKeyName
import io.talvitia.wallet.data.CachedFetch
import io.talvitia.wallet.wallet.AgentKeyStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/** 加载代理密钥列表 + 本地别名(未知⇒🔒 代号) + 当前激活公钥(从 AgentKeyStore 读)。 */
internal suspend fun agentKeysRefresh(
    ctx: WalletCtx,
    agentStore: AgentKeyStore,
    keys: SnapshotStateList<Map<String, Any?>>,
    localNames: MutableState<Map<String, String>>,
    activeKeyId: MutableState<String?>,
    message: MutableState<String>,
) {
    // If no wallet is selected, nothing loads and no state changes.
    val addr = ctx.selected.value?.address ?: return
    try {
        // The same handler is passed as onCached and is also applied to the result, so keys can be
        // replaced twice. Array entries that are not maps are dropped.
        val onValue: (JsonObject) -> Unit = { value ->
            keys.clear()
            keys.addAll((value["keys"]?.let { jsonArrayToList(it) } ?: emptyList()).filterIsInstance<Map<String, Any?>>())
        }
        val result = CachedFetch.load(
            key = "gateway:agent-keys:$addr",
            fetch = { ctx.api.getAgentKeys(addr) },
            onCached = onValue,
        )
        onValue(result.value)
        val masterKey = withContext(Dispatchers.IO, LoadMasterPrivateKey(ctx, addr))
        val recs = withContext(Dispatchers.IO, LoadAgentKeyRecords(agentStore, addr))
        val names = recs.associate { r ->
            val gatewayName = keys.find { it["key_id"]?.toString() == r.keyId }?.get("name")?.toString() ?: ""
            // A non-blank local name wins. Otherwise the gateway name for the same key_id is used,
            // or "" if keys has no match.
            val label = if (r.name.isNotBlank()) r.name else gatewayName
            // Without a master key, the name is a lock plus the first 14 characters of the key id.
            val shown = masterKey?.let { AgentKeyName.decrypt(it, addr, label) } ?: ("🔒 " + r.keyId.take(14))
            r.keyId to shown
        }
        localNames.value = names
        activeKeyId.value = agentStore.activeKeyId(addr)
    } catch (e: Exception) {
        message.value = "加载失败：${e.message.orEmpty()}"
    }
}
