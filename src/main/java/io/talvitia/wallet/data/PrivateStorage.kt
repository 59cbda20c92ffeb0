package io.talvitia.wallet.data

import io.talvitia.wallet.chain.ChainApi
import io.talvitia.wallet.chain.ChainError
import io.talvitia.wallet.chain.asGoMap
import io.talvitia.wallet.chain.longOrZero
import io.talvitia.wallet.chain.objArray
import io.talvitia.wallet.chain.str
import io.talvitia.wallet.crypto.Crypto
import io.talvitia.wallet.crypto.GoJson
import io.talvitia.wallet.crypto.TxSigner
import java.io.File
import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator
import org.bouncycastle.crypto.params.KeyParameter

/**
 * Private (encrypted) storage: each file gets its own AES-256 data key; segments are sealed with
 * AES-GCM under it, the key is wrapped for its owner (a key envelope on chain) and for whoever a
 * share names (a passcode or an address plus a link secret). The flows live in the files beside
 * this one; the members below give them to their callers.
 */
object PrivateStorage {
    private const val SEGMENT_ALGORITHM = "AES-256-GCM/segment-v2"
    private const val OWNER_WRAP = "AES-256-GCM/key-wrap-v1"
    private const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    data class UploadResult(val intentId: String, val dealId: String, val dataKeyB64: String, val envelopeId: String)
    data class ShareResult(val shareId: String, val url: String, val accessCode: String, val recipient: String = "")
    data class ShareLink(val shareId: String, val accessCode: String, val recipient: String)

    suspend fun uploadPrivateFile(
        api: ChainApi, user: String, privateKey: String, source: FileSource, dataShards: Int, parityShards: Int,
        durationSeconds: Long, progress: StoragePipeline.Progress,
    ): UploadResult = uploadPrivateFileBody(progress, source, dataShards, parityShards, api, privateKey, user, durationSeconds)

    suspend fun createPasscodeShare(
        api: ChainApi, owner: String, privateKey: String, intentId: String, shareBaseUrl: String,
        expiresAtUnix: Long?, includeKeyInUrl: Boolean, progress: StoragePipeline.Progress? = null,
    ): ShareResult = io.talvitia.wallet.data.createPasscodeShare(
        progress, intentId, api, owner, privateKey, expiresAtUnix, includeKeyInUrl, shareBaseUrl,
    )

    suspend fun shareWithAddress(
        api: ChainApi, owner: String, privateKey: String, intentId: String, recipient: String,
        shareBaseUrl: String, expiresAtUnix: Long?,
    ): ShareResult = shareWithAddressBody(recipient, api, intentId, owner, privateKey, expiresAtUnix, shareBaseUrl)

    suspend fun openAddressShare(api: ChainApi, shareId: String, privateKey: String, shareSecret: String): Pair<String, String> =
        io.talvitia.wallet.data.openAddressShare(privateKey, api, shareId, shareSecret)

    suspend fun openPasscodeShare(api: ChainApi, shareId: String, accessCode: String): Pair<String, String> =
        io.talvitia.wallet.data.openPasscodeShare(api, shareId, accessCode)

    suspend fun downloadPrivateFileToFile(
        api: ChainApi, intentId: String, owner: String, privateKey: String, dir: File, progress: StoragePipeline.Progress?,
    ): Pair<String, File> = io.talvitia.wallet.data.downloadPrivateFileToFile(api, intentId, owner, privateKey, dir, progress)

    suspend fun downloadPrivateFileWithKeyToFile(
        api: ChainApi, intentId: String, dataKeyBase64: String, dir: File, progress: StoragePipeline.Progress?,
    ): Pair<String, File> = io.talvitia.wallet.data.downloadPrivateFileWithKeyToFile(api, intentId, dataKeyBase64, dir, progress)

    /** Reads `<base>/share/<id>` or `share:<id>`, each with an optional `#key=<code>[&recipient=<address>]`. */
    fun parseShareLink(link: String): ShareLink {
        val params = link.substringAfter('#', "").split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val shareId = link.substringBefore('#').trimEnd('/').substringAfterLast('/').substringAfter("share:")
        return ShareLink(shareId, params["key"].orEmpty(), params["recipient"].orEmpty())
    }

    /** The shares [owner] made, as maps of their fields (share_id, intent_id, mode, recipient, revoked, …). */
    suspend fun listMyShares(api: ChainApi, owner: String): List<Map<String, Any?>> =
        objArray(api.get("/shares?owner=$owner"), "shares").map { asGoMap(it) }

    suspend fun revokeShare(api: ChainApi, owner: String, privateKey: String, shareId: String): JsonObject {
        val (chainId, accountNonce) = envelopeAuthContext(api, owner)
        val signature = TxSigner.signRevokeShare(chainId, shareId, owner, accountNonce, privateKey)
        return api.post("/shares/revoke", GoJson.marshal(GoJson.obj {
            put("share_id", shareId)
            put("owner", owner)
            put("chain_id", chainId)
            put("account_nonce", accountNonce)
            put("signature", signature)
            put("public_key", Crypto.publicKeyHex(Crypto.hexToBytes(privateKey)))
        }))
    }

    /** The file's data key, unwrapped from the owner's key envelope (posted at upload). */
    suspend fun recoverOwnerDataKey(api: ChainApi, intentId: String, owner: String, privateKey: String): ByteArray {
        val envelope = objArray(api.get("/key-envelopes?intent_id=$intentId&recipient=$owner"), "envelopes")
            .firstOrNull { str(it, "recipient_type") == "owner" } ?: throw ChainError("owner key envelope not found", 0)
        return unwrapDataKey(str(envelope, "encrypted_data_key").orEmpty(), str(envelope, "nonce").orEmpty(),
            deriveStorageVaultKey(privateKey, owner), OWNER_WRAP)
    }

    /** Fetches, rebuilds and decrypts every segment of an encrypted intent into a temp file the caller owns. */
    suspend fun decryptIntentToFile(
        api: ChainApi, intent: JsonObject, intentId: String, dataKey: ByteArray, dir: File, progress: StoragePipeline.Progress?,
    ): Pair<String, File> = withContext(Dispatchers.Default) {
        val enc = intent["encryption"]?.jsonObject ?: throw ChainError("intent is not encrypted", 0)
        val keyHash = str(enc, "key_hash").orEmpty()
        val nonceBase = b64d(str(enc, "nonce_base64").orEmpty())
        val size = longOrZero(enc, "plaintext_size")
        val segmentSize = longOrZero(enc, "plaintext_segment_size")
        val segments = objArray(intent, "segments").size
        val planHash = segmentPlanHash(keyHash, nonceBase, size, segmentSize, segments.toLong())
        val (d, p) = DealOps.erasureOf(intent)
        val index = StoragePipeline.ShardIndex.fromResponse(api.getIntentShards(intentId))
        StoragePipeline.verifyManifestRoots(intent, index, d + p)
        val tmp = StoragePipeline.newTempFile(dir)
        var chain = ByteArray(32)
        try {
            openBufferedOutput(tmp).use { out ->
                for (seg in 0 until segments) {
                    val plainLength = (size - seg * segmentSize).coerceIn(0, segmentSize).toInt()
                    val shards = coroutineScope { fetchShardsParallel(d + p, index, seg, api) }
                    val ciphertext = decodeCiphertext(shards, d, p, plainLength)
                        ?: throw ChainError("segment $seg: not enough shards to reconstruct", 0)
                    writePlainSegment(out, decryptPlainSegment(ciphertext, dataKey, nonceBase, keyHash, seg, planHash, chain), plainLength)
                    chain = segmentChainNext(ciphertext, seg.toLong())
                    progress?.report("downloading", "segment ${seg + 1}/$segments")
                }
            }
        } catch (e: Throwable) {
            tmp.delete()
            throw e
        }
        progress?.report("done", intentId)
        (str(intent, "file_name")?.takeIf { it.isNotBlank() } ?: intentId) to tmp
    }

    // ── segment encryption ──────────────────────────────────────────────────

    /** Binds every segment to the file's whole layout: key, nonce base, sizes and segment count. */
    fun segmentPlanHash(keyHash: String, nonceBase: ByteArray, plaintextSize: Long, segmentSize: Long, segmentCount: Long): String =
        Crypto.sha256Hex(GoJson.marshal(listOf(SEGMENT_ALGORITHM, keyHash, b64(nonceBase), plaintextSize, segmentSize, segmentCount)).toByteArray())

    /** AES-256-GCM of one segment: the plaintext plus a 16-byte tag, its nonce derived from [nonceBase] and [index]. */
    fun encryptSegment(
        plain: ByteArray, key: ByteArray, nonceBase: ByteArray, keyHash: String, index: Long, planHash: String, prevRef: ByteArray,
    ): ByteArray = segmentCipher(Cipher.ENCRYPT_MODE, key, nonceBase, keyHash, index, planHash, prevRef).doFinal(plain)

    fun decryptSegment(
        ciphertext: ByteArray, key: ByteArray, nonceBase: ByteArray, keyHash: String, index: Int, planHash: String, prevRef: ByteArray,
    ): ByteArray = segmentCipher(Cipher.DECRYPT_MODE, key, nonceBase, keyHash, index.toLong(), planHash, prevRef).doFinal(ciphertext)

    /** The link that chains segment [index] + 1 to this one's sealed bytes. */
    fun segmentChainNext(blob: ByteArray, index: Long): ByteArray = Crypto.sha256(longBytes(index) + blob)

    private fun segmentCipher(
        mode: Int, key: ByteArray, nonceBase: ByteArray, keyHash: String, index: Long, planHash: String, prevRef: ByteArray,
    ): Cipher = gcm(mode, key, Crypto.sha256(nonceBase + longBytes(index)).copyOf(12),
        "$SEGMENT_ALGORITHM|$keyHash|$planHash|$index|${Crypto.bytesToHex(prevRef)}")

    private fun gcm(mode: Int, key: ByteArray, nonce: ByteArray, aad: String): Cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        updateAAD(aad.toByteArray(Charsets.UTF_8))
    }

    private fun longBytes(v: Long): ByteArray = ByteBuffer.allocate(8).putLong(v).array()

    // ── key wrapping ────────────────────────────────────────────────────────

    /** Wraps [key] under [wrapKey] with AES-256-GCM ([aad] is the algorithm label); base64 of (ciphertext, nonce). */
    fun wrapDataKey(key: ByteArray, wrapKey: ByteArray, aad: String, nonce: ByteArray): Pair<String, String> =
        b64(gcm(Cipher.ENCRYPT_MODE, wrapKey, nonce, aad).doFinal(key)) to b64(nonce)

    fun unwrapDataKey(encryptedDataKey: String, nonce: String, wrappingKeyBytes: ByteArray, aad: String): ByteArray =
        gcm(Cipher.DECRYPT_MODE, wrappingKeyBytes, b64d(nonce), aad).doFinal(b64d(encryptedDataKey))

    /** The owner's wrapping key for its own envelopes: only the wallet's private key gives it. */
    fun deriveStorageVaultKey(privateKey: String, owner: String): ByteArray =
        Crypto.sha256("$OWNER_WRAP|${owner.lowercase()}|".toByteArray() + Crypto.hexToBytes(privateKey))

    fun derivePasscodeWrappingKey(accessCode: String, saltBytes: ByteArray, iterations: Int = 310_000): ByteArray =
        pbkdf2(accessCode, saltBytes, iterations)

    /** An address share's wrapping key: the link's secret bound to the recipient's address. */
    fun deriveAddressLinkWrappingKey(shareSecret: String, address: String, saltBytes: ByteArray, iterations: Int = 310_000): ByteArray =
        pbkdf2("$shareSecret|${address.lowercase()}", saltBytes, iterations)

    private fun pbkdf2(secret: String, salt: ByteArray, iterations: Int): ByteArray = PKCS5S2ParametersGenerator(SHA256Digest()).run {
        init(secret.toByteArray(Charsets.UTF_8), salt, iterations)
        (generateDerivedParameters(256) as KeyParameter).key
    }

    /** Random bytes as a code people can read out and type: groups of four from a 32-letter alphabet. */
    fun formatAccessCode(bytes: ByteArray): String =
        bytes.joinToString("") { (it.toInt() and 0xff).toString(2).padStart(8, '0') }.chunked(5)
            .map { CODE_ALPHABET[it.padEnd(5, '0').toInt(2)] }.joinToString("").chunked(4).joinToString("-")

    /** A typed recipient address, checked and EIP-55 checksummed. */
    fun normalizeShareAddress(input: String): String =
        Crypto.normalizeAddress(input.trim()).also { require(Regex("^0x[0-9a-fA-F]{40}$").matches(it)) { "收件地址格式不正确" } }

    /** Chain id and the owner's account nonce for a signed envelope or share. */
    suspend fun envelopeAuthContext(api: ChainApi, owner: String): Pair<String, Long> = DealOps.authContext(api, owner)

    fun addressOfPrivateKey(privateKey: String): String = Crypto.addressFromPrivateKey(Crypto.hexToBytes(privateKey))

    fun b64(bytes: ByteArray): String = Erasure.bytesToB64(bytes)

    fun b64d(text: String): ByteArray = Erasure.b64ToBytes(text)

    /** Puts a passcode share's own fields (those these values give) into [o]. */
    internal fun applyPasscodeEnvelope(
        intentId: String, owner: String, mode: String, accountNonce: Long, signature: String, privateKey: String, o: GoJson.Obj,
    ) {
        o.put("intent_id", intentId).put("owner", owner).put("mode", mode).put("account_nonce", accountNonce)
            .put("signature", signature).put("public_key", Crypto.publicKeyHex(Crypto.hexToBytes(privateKey)))
    }
}
