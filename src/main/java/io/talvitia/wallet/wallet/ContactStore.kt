/*
 * Stores address book contacts as one JSON list in a private SharedPreferences file, with no
 * cache, so each call reads the stored list again. list returns contacts newest first by
 * createdAt. add and remove each read that list, change it, and write the whole list back with
 * apply.
 */
package io.talvitia.wallet.wallet

import android.content.Context
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** 联系人持久化（地址簿的本地存储层）。 */
class ContactStore(context: Context) {
    private val prefs = context.getSharedPreferences("talvitia_contacts", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    fun list(): List<Contact> {
        val raw = prefs.getString(KEY, null) ?: return emptyList()
        return runCatching { json.decodeFromString<List<Contact>>(raw) }.getOrDefault(emptyList())
            .sortedByDescending { it.createdAt }
    }

    /** add 同 address 覆盖旧记录。 */
    fun add(address: String, name: String) {
        val normalized = address.trim()
        val safeName = name.trim().ifEmpty { "联系人" }
        val newRecord = Contact(normalized, safeName, System.currentTimeMillis())
        // Matching uses the trimmed address exactly, so re-adding an address replaces the old
        // entry with a new createdAt, while addresses that differ only in case stay separate
        // entries.
        val updated = list().filterNot { it.address == newRecord.address } + newRecord
        prefs.edit().putString(KEY, json.encodeToString(updated)).apply()
    }

    fun remove(address: String) {
        // The argument is compared as given, without trimming.
        prefs.edit().putString(KEY, json.encodeToString(list().filterNot { it.address == address })).apply()
    }

    companion object { private const val KEY = "contacts" }
}
