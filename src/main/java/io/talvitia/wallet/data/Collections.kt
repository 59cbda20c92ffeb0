package io.talvitia.wallet.data

import io.talvitia.wallet.chain.ChainApi
import io.talvitia.wallet.chain.ChainError
import io.talvitia.wallet.chain.asGoMap
import io.talvitia.wallet.chain.jsonArrayToList
import io.talvitia.wallet.chain.longOrZero
import io.talvitia.wallet.chain.str
import io.talvitia.wallet.crypto.Crypto
import io.talvitia.wallet.crypto.GoJson
import io.talvitia.wallet.crypto.TxSigner
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Client-side operations over chain collections and their intent records.
 *
 * A collection is a named ordered list of intent records. Entries are
 * appended; a file entry carries an intentId pointing at the storage manifest.
 *
 * Signed payloads are built by [TxSigner].
 */
object Collections {

    /** Progress sink that ignores every report. */
    private val noopProgress = object : StoragePipeline.Progress {
        // Intentionally empty; downloadAll reports progress only through onFile.
        override fun report(stage: String, detail: String) {
        }
    }

    /**
     * A resolved entry inside a collection: the record pointer plus the
     * intent's file metadata (file_name / file_size / encryption). [error] is
     * non-empty when the intent lookup or an individual download failed.
     */
    data class CollectionFile(
        val recordId: String,
        val intentId: String,
        val fileName: String,
        val fileSize: Long,
        /** True when encryption metadata is present. */
        val encrypted: Boolean,
        val error: String = "",
    )

    /** Create a new collection owned by [user]; returns the collection_id. */
    suspend fun createCollection(
        api: ChainApi,
        user: String,
        privateKey: String,
        name: String,
        description: String,
    ): String {
        val (chainId, nonce) = authContext(api, user)
        val emptyMetadata = emptyMap<String, String>()
        val signature = TxSigner.signCreateCollection(
            chainId = chainId,
            user = user,
            name = name,
            description = description,
            metadata = emptyMetadata,
            nonce = nonce,
            privateKey = privateKey,
        )
        val body = GoJson.marshal(GoJson.obj {
            put("chain_id", chainId)
            put("user", user)
            put("name", name)
            // An empty description is left out of the body, while the signer above still receives
            // the empty string.
            putIf(description.isNotEmpty(), "description", description)
            put("nonce", nonce)
            put("public_key", Crypto.publicKeyHex(Crypto.hexToBytes(privateKey)))
            put("signature", signature)
        })
        val resp = api.post("/collections", body)
        val collection = resp["collection"]?.jsonObject
        // Throws when either the collection object or its collection_id is absent.
        return collection?.let { str(it, "collection_id") }
            ?: throw ChainError("collection missing in response", 0)
    }

    /** The owner's collections. */
    suspend fun listMine(api: ChainApi, user: String): List<Map<String, Any?>> {
        val resp = api.listUserCollections(user)
        // A missing "collections" field gives an empty list; non-object entries are dropped.
        val arr = resp["collections"]?.let { jsonArrayToList(it) } ?: emptyList<Any>()
        return arr.filterIsInstance<Map<String, Any?>>()
    }

    /** A collection's records, in append order. */
    suspend fun recordsOf(api: ChainApi, collectionId: String): List<Map<String, Any?>> {
        val resp = api.getCollectionRecords(collectionId)
        // Same rules as listMine: no "records" field means no records.
        val arr = resp["records"]?.let { jsonArrayToList(it) } ?: emptyList<Any>()
        return arr.filterIsInstance<Map<String, Any?>>()
    }

    /**
     * Append an intent record to [collectionId]. Returns the new record_id.
     */
    suspend fun appendIntent(
        api: ChainApi,
        user: String,
        privateKey: String,
        collectionId: String,
        intentId: String,
        kind: String,
        key: String,
    ): String {
        val (chainId, nonce) = authContext(api, user)
        // Intent records carry no parent record or manifest root; both are signed empty.
        val parentRecord = ""
        val manifestRoot = ""
        val metadata = emptyMap<String, String>()
        val signature = TxSigner.signAppendRecord(
            chainId = chainId,
            collectionId = collectionId,
            user = user,
            intentId = intentId,
            parentRecord = parentRecord,
            kind = kind,
            key = key,
            manifestRoot = manifestRoot,
            metadata = metadata,
            nonce = nonce,
            privateKey = privateKey,
        )
        val body = GoJson.marshal(GoJson.obj {
            put("chain_id", chainId)
            put("collection_id", collectionId)
            put("user", user)
            put("intent_id", intentId)
            // Empty kind and key are left out of the body but still passed to the signer as empty
            // strings.
            putIf(kind.isNotEmpty(), "kind", kind)
            putIf(key.isNotEmpty(), "key", key)
            put("nonce", nonce)
            put("public_key", Crypto.publicKeyHex(Crypto.hexToBytes(privateKey)))
            put("signature", signature)
        })
        val resp = api.post("/records", body)
        val record = resp["record"]?.jsonObject
        return record?.let { str(it, "record_id") }
            ?: throw ChainError("record missing in response", 0)
    }

    /**
     * List a collection's records resolved to their files' metadata, without
     * downloading anything. Records without an intent_id are skipped. A record
     * whose intent can't be resolved yields a [CollectionFile.error] row
     * instead of throwing.
     */
    suspend fun collectionFiles(api: ChainApi, collectionId: String): List<CollectionFile> =
        recordsOf(api, collectionId).mapNotNull { rec ->
            val intentId = (rec["intent_id"] as? String) ?: return@mapNotNull null
            // A record lacking record_id still appears, with an empty recordId.
            val recordId = (rec["record_id"] as? String) ?: ""
            try {
                val intent = api.getIntent(intentId)
                // A missing or blank file_name falls back to the intent id, e.g. intent "abc"
                // becomes "abc.bin".
                val name = str(intent, "file_name")?.takeIf { it.isNotBlank() } ?: intentId + ".bin"
                val size = longOrZero(intent, "file_size")
                // Only a non-empty map counts as encrypted; an absent field, an empty map or a
                // non-map value all read as unencrypted.
                val hasEncryption = (intent["encryption"] as? Map<*, *>)?.isNotEmpty() == true
                CollectionFile(
                    recordId = recordId,
                    intentId = intentId,
                    fileName = name,
                    fileSize = size,
                    encrypted = hasEncryption,
                )
            } catch (e: Exception) {
                // Lookup failures keep the row so callers see every record; size 0 and encrypted
                // false are placeholders here, not read from the chain.
                CollectionFile(
                    recordId = recordId,
                    intentId = intentId,
                    fileName = intentId + ".bin",
                    fileSize = 0,
                    encrypted = false,
                    error = e.message ?: "intent fetch failed",
                )
            }
        }

    /**
     * Download every file in a collection to [dir]. Per-intent failure is
     * contained — a failed intent lookup or a failed download is reported
     * as a failed [CollectionFile] and the rest still download. [onFile] fires
     * with (index, total, fileName) before each file so a caller can render a
     * progress UI; the StoragePipeline's own progress callback is not
     * surfaced here.
     */
    suspend fun downloadAll(
        api: ChainApi,
        collectionId: String,
        owner: String,
        privateKey: String,
        dir: File,
        onFile: (Int, Int, String) -> Unit,
    ): List<Pair<CollectionFile, File?>> {
        val files = collectionFiles(api, collectionId)
        return files.mapIndexed { i, f ->
            onFile(i, files.size, f.fileName)
            // Rows whose intent lookup failed are not downloaded and pair with a null file.
            if (f.error.isNotEmpty()) {
                return@mapIndexed f to null
            }
            try {
                val (_, out) = StoragePipeline.downloadAnyToFile(
                    api, f.intentId, owner, privateKey, dir, noopProgress,
                )
                f to out
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val msg = e.message ?: "download failed"
                // The copy keeps the resolved metadata and records only the download error.
                f.copy(error = msg) to null
            }
        }
    }

    private suspend fun authContext(api: ChainApi, user: String): Pair<String, Long> {
        val status = api.getStatus()
        // Either key spelling is accepted, "chainId" first; with neither, signing cannot proceed,
        // so this throws instead of signing with a blank chain id.
        val chainId = str(status, "chainId") ?: str(status, "chain_id")
            ?: throw ChainError("chain did not report a chain_id", 0)
        val account = api.getAccount(user)
        // An account without a nonce field signs with nonce 0; the value is used as read, not
        // incremented here.
        val nonce = longOrZero(account, "nonce")
        return chainId to nonce
    }
}
