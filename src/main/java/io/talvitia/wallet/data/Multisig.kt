package io.talvitia.wallet.data

import io.talvitia.wallet.chain.ChainApi
import io.talvitia.wallet.chain.ChainError
import io.talvitia.wallet.chain.longOrZero
import io.talvitia.wallet.chain.str
import io.talvitia.wallet.crypto.Crypto
import io.talvitia.wallet.crypto.GoJson
import io.talvitia.wallet.crypto.TxSigner
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Multisig wallet: the deterministic wallet address, the on-chain
 * create / get / list calls, and the offline request→sign→submit
 * transport flow.
 *
 * Signatures are gathered offline by copying the request JSON between
 * signers: the creator builds it, each signer appends a signature, and
 * whoever holds the full set submits it to `/multisig/exec`.
 */
object Multisig {

    const val MIN_SIGNERS = 2
    const val MAX_SIGNERS = 16
    private const val TRANSPORT_VERSION = 1

    /**
     * Deterministic wallet address: normalized, sorted signer set +
     * threshold + salt, keccak256-hashed.
     */
    fun address(signers: List<String>, threshold: Int, salt: Long): String {
        // Sorting makes the address independent of input order. Duplicates are not removed here;
        // signersError rejects them.
        val sorted = normalizeSigners(signers)
        val buf = ByteArrayOutputStream()
        // The leading version byte is part of the hash, so changing TRANSPORT_VERSION changes
        // every derived address.
        buf.write(TRANSPORT_VERSION)
        for (addr in sorted) {
            // Nothing here checks the length, so signersError is what keeps each entry to 20
            // bytes.
            buf.write(Crypto.hexToBytes(addr))
        }
        // ByteArrayOutputStream.write(int) keeps only the low byte, so the threshold is one byte;
        // the accepted range of 2..16 fits, but a value of 256 or more would wrap.
        buf.write(threshold and 0xFF)
        val saltBytes = ByteArray(8)
        for (i in 0 until 8) {
            // Big-endian 8 bytes: salt 1 gives 00 00 00 00 00 00 00 01, and a negative salt is
            // written as its two's-complement uint64.
            saltBytes[i] = (salt ushr (8 * (7 - i))).toByte() // big-endian uint64
        }
        buf.write(saltBytes)
        // Hash input is 1 + 20·n + 1 + 8 bytes, for example 70 bytes for three signers.
        val digest = Crypto.keccak256(buf.toByteArray())
        // low 20 bytes of the digest = the address
        return Crypto.toChecksumAddress(Crypto.bytesToHex(digest.copyOfRange(12, 32)))
    }

    /** Trim, drop blanks, normalize each address, sort by the lowercased form. */
    fun normalizeSigners(signers: List<String>): List<String> =
        signers
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { Crypto.normalizeAddress(it) }
            .sortedBy { it.lowercase(Locale.US) }

    // --- Validation -------------------------------------------------------

    /** Signer-set validation. Returns non-null on the first failure. */
    fun signersError(signers: List<String>): String? {
        val normalized = signers.map { it.trim() }.filter { it.isNotEmpty() }.map { Crypto.normalizeAddress(it) }
        for (addr in normalized) {
            // Only the first 20 characters of the bad address are shown.
            if (!Regex("^0x[0-9a-fA-F]{40}$").matches(addr)) return "地址格式不正确：${addr.take(20)}"
        }
        // Duplicates are detected case-insensitively.
        val unique = normalized.map { it.lowercase(Locale.US) }.toSet()
        if (unique.size != normalized.size) return "签名者地址重复"
        // Blank entries are dropped before counting, so the count covers only non-blank signers.
        if (normalized.size < MIN_SIGNERS) return "至少需要 $MIN_SIGNERS 个签名者"
        if (normalized.size > MAX_SIGNERS) return "最多支持 $MAX_SIGNERS 个签名者"
        return null
    }

    /** Threshold must be at least 2 and at most the number of signers. */
    fun thresholdError(threshold: Int, signerCount: Int): String? = when {
        // The minimum of 2 matches MIN_SIGNERS.
        threshold < 2 -> "阈值不能小于 2"
        threshold > signerCount -> "阈值不能超过签名者数量"
        else -> null
    }

    /** Account nonce of [user], or 0 when the account has none. */
    private suspend fun nextNonce(api: ChainApi, user: String): Long =
        api.getAccount(user).longOrZero("nonce")

    // --- Deployment ---------------------------------------------------------

    /**
     * Sign the create request (the signer must be one of the wallet's
     * signers) and POST it.
     */
    suspend fun create(
        api: ChainApi,
        signerAddress: String,
        signerPrivateKey: String,
        signers: List<String>,
        threshold: Int,
        salt: Long,
    ): JsonObject = withContext(Dispatchers.Default) {
        signersError(signers)?.let { throw IllegalArgumentException(it) }
        // The sorted list is what gets signed and sent, so it matches the ordering used by
        // address().
        val sortedSigners = normalizeSigners(signers)
        thresholdError(threshold, sortedSigners.size)?.let { throw IllegalArgumentException(it) }
        if (sortedSigners.none { it.equals(Crypto.normalizeAddress(signerAddress), ignoreCase = true) }) {
            throw IllegalArgumentException("当前账户不在签名者列表中，无法提供创建签名")
        }
        val status = api.getStatus()
        // Either key spelling of the chain id is accepted from the status response.
        val chainId = status.str("chainId") ?: status.str("chain_id")
            ?: throw ChainError("chain did not report a chain_id", 0)
        val sig = TxSigner.signMultisigCreate(chainId, sortedSigners, threshold, salt, signerPrivateKey)
        api.post(
            "/multisig",
            GoJson.marshal(
                GoJson.obj {
                    put("chain_id", chainId)
                    put("signers", sortedSigners)
                    put("threshold", threshold)
                    put("salt", salt)
                    put("signature", sig)
                },
            ),
        )
    }

    /** `GET /multisig?signer=` — the wallets [signer] participates in. */
    suspend fun listMine(api: ChainApi, signer: String): List<JsonObject> {
        val res = api.get("/multisig?signer=$signer")
        // A missing or non-array "wallets" gives an empty list, and non-object entries are
        // skipped.
        val wallets = res["wallets"] as? JsonArray ?: return emptyList()
        return wallets.mapNotNull { it as? JsonObject }
    }

    /** `GET /multisig/{address}` — one wallet's record. */
    suspend fun get(api: ChainApi, address: String): JsonObject = api.get("/multisig/$address")

    // --- Request→sign→submit transport ---------------------------------------

    /**
     * A parsed exec-request JSON file — the transport format, including
     * the `signatures` accumulator.
     */
    class ExecRequest private constructor(val doc: JsonObject) {
        // Missing fields read as an empty string or 0 rather than failing.
        val wallet: String get() = doc.str("wallet").orEmpty()
        val operation: String get() = doc.str("operation").orEmpty()
        val payloadJson: String get() = doc.str("payload_json").orEmpty()
        val chainId: String get() = doc.str("chain_id").orEmpty()
        val nonce: Long get() = doc.longOrZero("nonce")
        val fee: Long get() = doc.longOrZero("fee")

        /** signer → signature, in file order. */
        val signatures: List<Pair<String, String>>
            get() = (doc["signatures"] as? JsonArray)
                ?.mapNotNull { el ->
                    val o = el as? JsonObject ?: return@mapNotNull null
                    // Entries missing signer or signature are skipped silently.
                    val signer = o.str("signer") ?: return@mapNotNull null
                    val sig = o.str("signature") ?: return@mapNotNull null
                    signer to sig
                }
                .orEmpty()

        fun toJson(): String = transportJson.encodeToString(JsonObject.serializer(), doc)

        companion object {
            fun parse(json: String): ExecRequest {
                val doc = runCatching { Json.parseToJsonElement(json).jsonObject }
                    .getOrElse { throw IllegalArgumentException("不是有效的多签请求 JSON") }
                // Only wallet and payload_json are required; the other fields default to an empty
                // string or 0.
                if (doc.str("wallet").isNullOrEmpty() || doc.str("payload_json").isNullOrEmpty()) {
                    throw IllegalArgumentException("缺少 wallet / payload_json 字段")
                }
                return ExecRequest(doc)
            }
        }
    }

    private val transportJson = Json { prettyPrint = true }

    /**
     * Build an unsigned exec request (creator side). [payload] is the
     * operation payload object (see the `*Payload` builders below).
     */
    fun buildExecRequest(
        wallet: String,
        operation: String,
        payload: Map<String, Any>,
        chainId: String,
        nonce: Long,
        fee: Long,
    ): String {
        val payloadJson = GoJson.marshal(payload)
        val doc = GoJson.obj {
            put("version", TRANSPORT_VERSION)
            put("wallet", wallet)
            put("operation", operation)
            put("payload_json", payloadJson)
            put("chain_id", chainId)
            put("nonce", nonce)
            put("fee", fee)
            put("signatures", emptyList<Any>())
        }
        // The marshal→parse round trip keeps GoJson's field order while pretty-printing the file.
        val element = Json.parseToJsonElement(GoJson.marshal(doc))
        return transportJson.encodeToString(JsonObject.serializer(), element.jsonObject)
    }

    /**
     * Append [signerAddress]'s signature to the request (signer side) and
     * return the updated file JSON, signatures sorted by signer. Fails if
     * the request does not parse or the signer has already signed.
     */
    fun signExecRequest(requestJson: String, signerAddress: String, privateKey: String): String {
        val req = ExecRequest.parse(requestJson)
        val normalizedSigner = Crypto.normalizeAddress(signerAddress)
        // Duplicate signers are matched case-insensitively, like signersError.
        val existing = req.signatures.toMutableList()
        if (existing.any { it.first.equals(normalizedSigner, ignoreCase = true) }) {
            throw IllegalArgumentException("该地址已经签过这个请求")
        }
        // The signature covers the request fields but not the signatures list, so signers may sign
        // in any order.
        val sig = TxSigner.signMultisigExec(
            req.wallet, req.operation, req.payloadJson, req.chainId, req.nonce, req.fee, privateKey,
        )
        existing += normalizedSigner to sig
        // Sorting by lowercased signer makes the file identical whatever order the signatures
        // arrive in.
        val signaturesJson = existing
            .sortedBy { it.first.lowercase(Locale.US) }
            .map { (s, v) -> GoJson.obj { put("signer", s); put("signature", v) } }
        // The document is rebuilt from the getters, so unknown input fields are dropped and
        // version is reset to TRANSPORT_VERSION.
        val doc = GoJson.obj {
            put("version", TRANSPORT_VERSION)
            put("wallet", req.wallet)
            put("operation", req.operation)
            put("payload_json", req.payloadJson)
            put("chain_id", req.chainId)
            put("nonce", req.nonce)
            put("fee", req.fee)
            put("signatures", signaturesJson)
        }
        val element = Json.parseToJsonElement(GoJson.marshal(doc))
        return transportJson.encodeToString(JsonObject.serializer(), element.jsonObject)
    }

    /**
     * Validate a request's signatures against the wallet's signers and
     * [threshold]. Returns the first failure reason, or null.
     */
    fun execError(request: ExecRequest, wallet: JsonObject, threshold: Int, signers: List<String>): String? {
        // Membership is compared case-insensitively. Only membership and count are checked here,
        // not the signature bytes.
        val signerSet = signers.map { it.lowercase(Locale.US) }.toSet()
        for ((s, _) in request.signatures) {
            if (s.lowercase(Locale.US) !in signerSet) return "存在不属于该钱包的签名者"
        }
        // Each signer counts once toward the threshold, however often the file lists it.
        val signed = request.signatures.map { it.first.lowercase(Locale.US) }.toSet().size
        if (signed < threshold) {
            return "签名不足：需要 $threshold 枚，当前 $signed 枚"
        }
        return null
    }

    /** Broadcast a request that carries the full signature set. */
    suspend fun submitExec(api: ChainApi, requestJson: String): JsonObject {
        val req = ExecRequest.parse(requestJson)
        // An empty set is refused, but the threshold is not checked here; use execError for that.
        if (req.signatures.isEmpty()) throw IllegalArgumentException("请求还没有任何签名")
        val sigsArr = req.signatures.joinToString(",") { (s, v) ->
            "{\"signer\":${GoJson.marshal(s)},\"signature\":${GoJson.marshal(v)}}"
        }
        // payload_json is embedded raw (an object, not an escaped string).
        val body = buildString {
            append("{\"wallet\":").append(GoJson.marshal(req.wallet))
            append(",\"operation\":").append(GoJson.marshal(req.operation))
            // payloadJson is inserted verbatim, and parse only checks that it is non-empty, so it
            // must already be a valid JSON object.
            append(",\"payload\":").append(req.payloadJson)
            append(",\"chain_id\":").append(GoJson.marshal(req.chainId))
            append(",\"nonce\":").append(req.nonce)
            append(",\"fee\":").append(req.fee)
            append(",\"signatures\":[").append(sigsArr).append("]}")
        }
        return api.post("/multisig/exec", body)
    }

    // --- Operation payload builders ---------------------------------------

    fun transferPayload(to: String, amountUnits: Long): Map<String, Any> =
        GoJson.obj { put("to", to); put("amount", amountUnits) }

    fun updateThresholdPayload(newThreshold: Int): Map<String, Any> =
        GoJson.obj { put("new_threshold", newThreshold) }

    fun updateSignersPayload(newSigners: List<String>, newThreshold: Int): Map<String, Any> =
        GoJson.obj {
            // Normalized and sorted the same way as address().
            put("new_signers", normalizeSigners(newSigners))
            put("new_threshold", newThreshold)
        }

    fun batchTransferPayload(transfers: List<Pair<String, Long>>): Map<String, Any> =
        GoJson.obj {
            put("transfers", transfers.map { (to, amt) ->
                GoJson.obj { put("to", to); put("amount", amt) }
            })
        }
}
