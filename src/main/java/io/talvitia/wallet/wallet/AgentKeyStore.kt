/*
 * Keeps delegated agent key records as one JSON list in a private SharedPreferences file. Each
 * private key is stored only as Base64 of KeystoreVault ciphertext and is decrypted on demand by
 * privateKey. Every read goes through list, which fills a volatile in-memory cache once under the
 * instance lock. Every write replaces the whole list through saveAll. A separate active key id
 * entry is filtered by master when read, and remove clears it when the removed key was the active
 * one.
 */
package io.talvitia.wallet.wallet

import android.content.Context
import io.talvitia.wallet.security.KeystoreVault
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 委托密钥的设备端状态。
 *
 *  - 私钥：经设备 [KeystoreVault] 加密后以 Base64 存入 SharedPreferences，不以明文落盘。
 *  - 内存缓存：[cache] 全量缓存 + SP apply，写入时同步更新缓存。
 *
 * 多 master 隔离：按 master 过滤见 [listFor] / [activeKeyId]。
 */
class AgentKeyStore(context: Context) {
    private val prefs = context.getSharedPreferences("talvitia_agent_keys", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }
    @Volatile private var cache: List<StoredAgentKey>? = null

    /** 本机所有已保存的委托密钥（不含解密后的私钥）。 */
    fun list(): List<StoredAgentKey> {
        cache?.let { return it }
        synchronized(this) {
            // Checked again inside the lock so a thread that waited does not decode the JSON a
            // second time.
            cache?.let { return it }
            val loaded = prefs.getString(KEY_KEYS, null)?.let {
                // Stored JSON that cannot be parsed yields an empty list, and that empty list is
                // what gets cached.
                runCatching { json.decodeFromString<List<StoredAgentKey>>(it) }.getOrDefault(emptyList())
            } ?: emptyList()
            cache = loaded
            return loaded
        }
    }

    /**
     * The master match ignores case, so "0xAB" matches a record whose master is "0xab".
     */
    fun listFor(master: String): List<StoredAgentKey> = list().filter { it.master.equals(master, true) }

    fun get(keyId: String): StoredAgentKey? = list().firstOrNull { it.keyId == keyId }

    fun save(record: StoredAgentKey) {
        // Drops any record with the same keyId and appends the new one, so a replaced key moves to
        // the end of the list.
        saveAll(list().filterNot { it.keyId == record.keyId } + record)
    }

    fun remove(keyId: String) {
        saveAll(list().filterNot { it.keyId == keyId })
        if (prefs.getString(KEY_ACTIVE, null) == keyId) {
            prefs.edit().remove(KEY_ACTIVE).apply()
        }
    }

    /** 本地 nonce 推进；值未变则不写盘。 */
    fun updateNonce(keyId: String, nonce: Long) {
        val current = get(keyId) ?: return
        if (current.nonce == nonce) return
        save(current.copy(nonce = nonce))
    }

    /** 解密委托私钥；记录不存在或解密失败时返回 null。 */
    fun privateKey(keyId: String): String? {
        val record = get(keyId) ?: return null
        return runCatching { KeystoreVault.decrypt(b64ToBytes(record.encryptedPrivateKey)).toString(Charsets.UTF_8) }.getOrNull()
    }

    /**
     * 当前激活的委托 keyId。
     * 仅返回属于 [master] 的；存的 id 已不在该 master 下则返回 null。
     */
    fun activeKeyId(master: String): String? {
        val id = prefs.getString(KEY_ACTIVE, null) ?: return null
        return if (listFor(master).any { it.keyId == id }) id else null
    }

    fun setActiveKeyId(keyId: String?) {
        prefs.edit().apply {
            if (keyId == null) remove(KEY_ACTIVE) else putString(KEY_ACTIVE, keyId)
        }.apply()
    }

    private fun saveAll(records: List<StoredAgentKey>) {
        synchronized(this) {
            // The cache is set first, so later reads see the new list even before apply finishes
            // writing to disk.
            cache = records
            prefs.edit().putString(KEY_KEYS, json.encodeToString(records)).apply()
        }
    }

    companion object {
        private const val KEY_KEYS = "keys"
        private const val KEY_ACTIVE = "active_key"
    }
}
