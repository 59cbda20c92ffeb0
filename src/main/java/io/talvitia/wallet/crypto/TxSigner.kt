/*
 * Turns each chain operation into an ordered key-value payload, marshals it with GoJson, hashes
 * and signs it, and returns the hex signature with a 0x prefix. Every public method builds its
 * payload through linkedPayload, adds optional keys with putUnlessZero or explicit checks, and
 * ends in the private sign. The object holds no state, so calls can come in any order, and the
 * caller supplies each nonce and key. The exact keys present and their insertion order make up
 * what GoJson.marshal receives, so changing a field name, default or position changes the payload
 * that is signed.
 */
package io.talvitia.wallet.crypto

/**
 * Builds per-message signing payloads.
 *
 * Signing algorithm:
 *   1. Serialize payload to JSON, keeping field order via LinkedHashMap
 *      insertion order.
 *   2. Keccak-256 hash the JSON bytes.
 *   3. Sign the hash with the private key.
 *   4. Prefix the hex-encoded signature with "0x".
 */
object TxSigner {

    // ──────────────────────────────────────────────────────────────────────
    // Base signing
    // ──────────────────────────────────────────────────────────────────────

    /**
     * Sign arbitrary JSON payload.
     * 1. Marshal payload to JSON
     * 2. Keccak-256 hash the JSON bytes
     * 3. Sign the hash
     */
    private fun sign(payload: Any, privateKeyHex: String): String {
        // The JSON text is encoded as UTF-8 before hashing, so non-ASCII characters in names or
        // metadata contribute their multi-byte encodings to the hash.
        val jsonBytes = GoJson.marshal(payload).toByteArray(Charsets.UTF_8)
        val hash = Crypto.keccak256(jsonBytes)
        // privateKeyHex is decoded by Crypto.hexToBytes, and the key argument of every public
        // method reaches here unchanged.
        val sig = Crypto.sign(hash, Crypto.hexToBytes(privateKeyHex))
        return Crypto.bytesToHex(sig).prefix0x()
    }

    /**
     * A string that already starts with 0x is left as is, so an encoder that adds its own prefix
     * never yields 0x0x. Otherwise the prefix is prepended, for example ab12 becomes 0xab12.
     */
    private fun String.prefix0x() = if (startsWith("0x")) this else "0x$this"

    /** Builds an insertion-ordered payload map from the given pairs via GoJson.Obj. */
    private fun linkedPayload(vararg pairs: Pair<String, Any?>): LinkedHashMap<String, Any?> {
        // Pairs are put in argument order, so the order of the pairs at each call site is the
        // order of keys in the payload.
        val obj = GoJson.Obj()
        for ((key, value) in pairs) obj.put(key, value)
        // Copying into a fresh LinkedHashMap gives the caller a mutable map it can keep appending
        // to, as the methods below do with nonce, fee and optional keys.
        return LinkedHashMap(obj.build())
    }

    /**
     * A key is omitted when its value counts as zero: null, false, a number whose toLong is 0, an
     * empty string or an empty collection. Any other value is stored, including an empty Map. For
     * example, an agentNonce of 0 leaves no agent_nonce key, while 7 adds it. A fractional number
     * such as 0.4 truncates to 0 and is also omitted.
     */
    private fun putUnlessZero(map: LinkedHashMap<String, Any?>, key: String, value: Any?) {
        when (value) {
            null -> return
            is Boolean -> if (!value) return
            is Number -> if (value.toLong() == 0L) return
            is String -> if (value.isEmpty()) return
            is Collection<*> -> if (value.isEmpty()) return
        }
        // A new key goes at the end of the map, and an existing key keeps its place with the new
        // value. The position of each putUnlessZero call among the other puts therefore decides
        // where the optional key lands.
        map[key] = value
    }

    /** Normalizes an address with `Crypto.normalizeAddress`. */
    private fun norm(address: String): String = Crypto.normalizeAddress(address)

    // ──────────────────────────────────────────────────────────────────────
    // Token / staking
    // ──────────────────────────────────────────────────────────────────────

    fun signTransfer(chainId: String, from: String, to: String, amount: Long, nonce: Long, fee: Long, privateKey: String): String =
        sign(linkedPayload(
            "chain_id" to chainId,
            "from" to from,
            "to" to to,
            "amount" to amount,
            "nonce" to nonce,
            "fee" to fee,
        ), privateKey)

    /**
     * Both addresses pass through norm, so differently formatted inputs for one address produce
     * one payload. The fixed action string is the only thing separating this payload from the
     * undelegate one, whose fields are otherwise identical.
     */
    fun signDelegateStake(chainId: String, delegator: String, validator: String, amount: Long, nonce: Long, privateKey: String): String =
        sign(linkedPayload(
            "chain_id" to chainId,
            "action" to "delegate_stake",
            "delegator" to norm(delegator),
            "validator" to norm(validator),
            "amount" to amount,
            "nonce" to nonce,
        ), privateKey)

    /**
     * This has the same shape as signDelegateStake, and only the action value differs, which keeps
     * the two signatures distinct for equal inputs.
     */
    fun signUndelegateStake(chainId: String, delegator: String, validator: String, amount: Long, nonce: Long, privateKey: String): String =
        sign(linkedPayload(
            "chain_id" to chainId,
            "action" to "undelegate_stake",
            "delegator" to norm(delegator),
            "validator" to norm(validator),
            "amount" to amount,
            "nonce" to nonce,
        ), privateKey)

    // ──────────────────────────────────────────────────────────────────────
    // Agent key lifecycle
    // ──────────────────────────────────────────────────────────────────────

    fun signRegisterAgentKey(
        chainId: String,
        master: String,
        agentPub: String,
        permissions: List<String>,
        dailyLimit: Long,
        totalLimit: Long,
        expiresAt: Long,
        nonce: Long,
        masterPrivateKey: String,
    ): String = sign(linkedPayload(
        "chain_id" to chainId,
        "master" to norm(master),
        "agent_pub" to agentPub,
        "permissions" to permissions,
        "daily_limit" to dailyLimit,
        "total_limit" to totalLimit,
        "expires_at" to expiresAt,
        "nonce" to nonce,
    ), masterPrivateKey)

    /**
     * Revocation, extension and top-up all carry key_id and the normalized master and are signed
     * with the master's key. They differ only in the extra field, expires_at or total_limit, which
     * is placed before nonce.
     */
    fun signRevokeAgentKey(chainId: String, keyId: String, master: String, nonce: Long, masterPrivateKey: String): String =
        sign(linkedPayload(
            "chain_id" to chainId,
            "key_id" to keyId,
            "master" to norm(master),
            "nonce" to nonce,
        ), masterPrivateKey)

    /**
     * expiresAt is signed as given; nothing here compares it with the current time or with the
     * value the key was registered with.
     */
    fun signExtendAgentKey(chainId: String, keyId: String, master: String, expiresAt: Long, nonce: Long, masterPrivateKey: String): String =
        sign(linkedPayload(
            "chain_id" to chainId,
            "key_id" to keyId,
            "master" to norm(master),
            "expires_at" to expiresAt,
            "nonce" to nonce,
        ), masterPrivateKey)

    /**
     * totalLimit is signed as given, and a value of 0 is still included because it goes through
     * linkedPayload rather than putUnlessZero.
     */
    fun signTopupAgentKey(chainId: String, keyId: String, master: String, totalLimit: Long, nonce: Long, masterPrivateKey: String): String =
        sign(linkedPayload(
            "chain_id" to chainId,
            "key_id" to keyId,
            "master" to norm(master),
            "total_limit" to totalLimit,
            "nonce" to nonce,
        ), masterPrivateKey)

    // ──────────────────────────────────────────────────────────────────────
    // WASM contracts
    // ──────────────────────────────────────────────────────────────────────

    fun signWasmDeploy(
        chainId: String,
        deployer: String,
        label: String,
        bytecodeHash: String,
        initMethod: String,
        initArgs: String,
        initFund: Long,
        publicKv: Boolean,
        nonce: Long,
        fee: Long,
        privateKey: String,
    ): String {
        // deployer, like caller and admin in the other contract methods, is taken as given without
        // norm.
        val base = linkedPayload(
            "chain_id" to chainId,
            "deployer" to deployer,
            "label" to label,
            "bytecode_hash" to bytecodeHash,
            "init_method" to initMethod,
            "init_args" to initArgs,
            "init_fund" to initFund,
        )
        // public_kv is added only when true.
        if (publicKv) base["public_kv"] = true
        // nonce and fee are appended after the optional public_kv, so they stay the last two keys
        // whichever branch was taken. With publicKv false the payload has no public_kv key at all.
        base["nonce"] = nonce
        base["fee"] = fee
        return sign(base, privateKey)
    }

    /**
     * gas_limit follows fee here, so it is the last key. Every field is always present, zeros
     * included.
     */
    fun signWasmCall(
        chainId: String,
        caller: String,
        contractAddress: String,
        method: String,
        args: String,
        fund: Long,
        nonce: Long,
        fee: Long,
        gasLimit: Long,
        privateKey: String,
    ): String = sign(linkedPayload(
        "chain_id" to chainId,
        "caller" to caller,
        "contract_address" to contractAddress,
        "method" to method,
        "args" to args,
        "fund" to fund,
        "nonce" to nonce,
        "fee" to fee,
        "gas_limit" to gasLimit,
    ), privateKey)

    /**
     * All five fields are always present, and admin is taken as given without norm.
     */
    fun signWasmDestroy(
        chainId: String,
        admin: String,
        contractAddress: String,
        nonce: Long,
        fee: Long,
        privateKey: String,
    ): String = sign(linkedPayload(
        "chain_id" to chainId,
        "admin" to admin,
        "contract_address" to contractAddress,
        "nonce" to nonce,
        "fee" to fee,
    ), privateKey)

    // ──────────────────────────────────────────────────────────────────────
    // Storage lifecycle (renew, terminate, access policy, permanent fund
    // top-up, settle)
    // ──────────────────────────────────────────────────────────────────────

    fun signRenewDeal(chainId: String, intentId: String, user: String, duration: Long, nonce: Long, privateKey: String): String =
        sign(linkedPayload(
            "chain_id" to chainId,
            "action" to "renew_deal",
            "intent_id" to intentId,
            "user" to norm(user),
            "duration" to duration,
            "nonce" to nonce,
        ), privateKey)

    /**
     * reason is dropped when empty, so terminating without a reason signs a payload with nonce
     * directly after user.
     */
    fun signTerminateDeal(chainId: String, intentId: String, user: String, reason: String, nonce: Long, privateKey: String): String {
        val base = linkedPayload(
            "chain_id" to chainId,
            "action" to "terminate_deal",
            "intent_id" to intentId,
            "user" to norm(user),
        )
        putUnlessZero(base, "reason", reason)
        base["nonce"] = nonce
        return sign(base, privateKey)
    }

    /**
     * access_status is always present even when empty, while reason_hash below is omitted when
     * empty.
     */
    fun signSetAccessPolicy(chainId: String, intentId: String, user: String, accessStatus: String, reasonHash: String, nonce: Long, privateKey: String): String {
        val base = linkedPayload(
            "chain_id" to chainId,
            "action" to "set_access_policy",
            "intent_id" to intentId,
            "user" to norm(user),
            "access_status" to accessStatus,
        )
        putUnlessZero(base, "reason_hash", reasonHash)
        base["nonce"] = nonce
        return sign(base, privateKey)
    }

    /**
     * amount is always included, even at 0, since it is put through linkedPayload rather than
     * putUnlessZero.
     */
    fun signPermanentFundTopUp(chainId: String, intentId: String, user: String, amount: Long, nonce: Long, privateKey: String): String =
        sign(linkedPayload(
            "chain_id" to chainId,
            "action" to "permanent_fund_topup",
            "intent_id" to intentId,
            "user" to norm(user),
            "amount" to amount,
            "nonce" to nonce,
        ), privateKey)

    /**
     * Settling names only the intent and the normalized user, with no amount or extra options.
     */
    fun signSettleIntent(chainId: String, intentId: String, user: String, nonce: Long, privateKey: String): String =
        sign(linkedPayload(
            "chain_id" to chainId,
            "action" to "settle_intent",
            "intent_id" to intentId,
            "user" to norm(user),
            "nonce" to nonce,
        ), privateKey)

    // ──────────────────────────────────────────────────────────────────────
    // Multisig
    // ──────────────────────────────────────────────────────────────────────

    fun signMultisigCreate(chainId: String, signers: List<String>, threshold: Int, salt: Long, privateKey: String): String =
        sign(
            linkedPayload(
                "chain_id" to chainId,
                "signers" to signers.map { norm(it) },
                "threshold" to threshold,
                "salt" to salt,
            ),
            privateKey,
        )

    /**
     * `payload_hash` is `"0x" + keccak(payloadJson)` of the JSON passed in as is.
     */
    fun signMultisigExec(
        wallet: String,
        operation: String,
        payloadJson: String,
        chainId: String,
        nonce: Long,
        fee: Long,
        privateKey: String,
    ): String {
        // The hash covers the exact bytes of payloadJson. Two JSON texts with the same content but
        // different whitespace or key order give different payload_hash values and thus different
        // signatures.
        val payloadHash = "0x" + Crypto.bytesToHex(Crypto.keccak256(payloadJson.toByteArray(Charsets.UTF_8)))
        // Unlike the other payloads, wallet comes first and chain_id follows payload_hash. The
        // multisig address is normalized, but operation is taken as given.
        val payload = linkedPayload(
            "wallet" to norm(wallet),
            "operation" to operation,
            "payload_hash" to payloadHash,
            "chain_id" to chainId,
            "nonce" to nonce,
            "fee" to fee,
        )
        return sign(payload, privateKey)
    }

    // ──────────────────────────────────────────────────────────────────────
    // Storage intents, receipts, key envelopes and collections
    // ──────────────────────────────────────────────────────────────────────

    /** Create-intent payload; field order is significant. */
    fun signCreateIntent(
        chainId: String,
        user: String,
        fileName: String,
        fileSize: Long,
        segmentSize: Long,
        fileRoot: String,
        segmentRoots: List<String>,
        segments: List<Map<String, Any?>>,
        repairPools: List<Map<String, Any?>>,
        dataShards: Int,
        parityShards: Int,
        lockedFee: Long,
        deadlineUnix: Long,
        nonce: Long,
        policyClass: String,
        policyDuration: Long,
        privateKey: String,
        encryption: Map<String, Any?>? = null,
        agentKeyId: String = "",
        agentNonce: Long = 0,
        policyRenewable: Boolean = true,
        policyAutoRenew: Boolean = false,
        policyDeletion: String = "standard",
    ): String {
        // Each segment keeps only segment_id, segment_root, shard_hashes and, when non-empty,
        // shard_cids, and other keys in the input map are dropped. segment_id accepts any Number
        // and widens it to Long, so an Int 3 becomes 3L and a missing id becomes 0L.
        val payload = linkedPayload(
            "chain_id" to chainId,
            "action" to "create_intent",
            "user" to norm(user),
            "file_name" to fileName,
            "file_size" to fileSize,
            "segment_size" to segmentSize,
            "file_root" to fileRoot,
            "segment_roots" to segmentRoots,
            "segments" to segments.map { s ->
                linkedPayload(
                    "segment_id" to ((s["segment_id"] as? Number)?.toLong() ?: 0L),
                    "segment_root" to (s["segment_root"] ?: ""),
                    "shard_hashes" to (s["shard_hashes"] ?: emptyList<Any>()),
                ).apply {
                    // shard_cids is the last key of each segment and is left out when null or an
                    // empty list.
                    putUnlessZero(this, "shard_cids", s["shard_cids"])
                }
            },
        )
        // repair_pools is omitted when empty
        if (repairPools.isNotEmpty()) {
            // Each pool becomes pool_id, segment_ids and a cross_parity map. pool_id is kept only
            // when it is stored as a Long; otherwise 0L is signed.
            payload["repair_pools"] = repairPools.map { rp ->
                val pool = linkedPayload(
                    "pool_id" to ((rp["pool_id"] as? Long) ?: 0L),
                    "segment_ids" to (rp["segment_ids"] ?: emptyList<Any>()),
                )
                // cross_parity is always emitted. When rp has none, cp is null and the map carries
                // an empty shard_hashes list and shard_size 0L.
                val cp = rp["cross_parity"] as? Map<String, Any?>
                val crossParity = linkedPayload(
                    "shard_hashes" to (cp?.get("shard_hashes") ?: emptyList<Any>()),
                ).apply { putUnlessZero(this, "shard_cids", cp?.get("shard_cids")) }
                // shard_size is put after the optional shard_cids, so CIDs, when present, sit
                // between shard_hashes and shard_size.
                crossParity["shard_size"] = cp?.get("shard_size") ?: 0L
                pool["cross_parity"] = crossParity
                pool
            }
        }
        // erasure follows repair_pools when pools were given, otherwise it follows segments, and
        // it always comes before any encryption block.
        payload["erasure"] = linkedPayload(
            "data_shards" to dataShards,
            "parity_shards" to parityShards,
            "shard_size" to 0, // always emitted as 0
        )
        // encryption is only included when present
        if (encryption != null) {
            // Missing string fields become empty strings. The two size fields are read only when
            // stored as Long; otherwise they become 0L.
            payload["encryption"] = linkedPayload(
                "algorithm" to (encryption["algorithm"] ?: ""),
                "key_hash" to (encryption["key_hash"] ?: ""),
                "nonce_base64" to (encryption["nonce_base64"] ?: ""),
                "plaintext_size" to ((encryption["plaintext_size"] as? Long) ?: 0L),
                "plaintext_segment_size" to ((encryption["plaintext_segment_size"] as? Long) ?: 0L),
            )
        }
        // locked_fee, deadline_unix and nonce are always present and come after the optional
        // encryption block.
        payload["locked_fee"] = lockedFee
        payload["deadline_unix"] = deadlineUnix
        payload["nonce"] = nonce
        // With the default agentKeyId of empty and agentNonce of 0, neither agent key is written.
        // Each appears, between nonce and policy, only when set.
        putUnlessZero(payload, "agent_key_id", agentKeyId)
        putUnlessZero(payload, "agent_nonce", agentNonce)
        // With default arguments the policy map holds class, duration, redundancy erasure,
        // renewable true and deletion_policy standard. auto_renew appears only when true, and
        // passing renewable false or an empty deletion policy removes those keys.
        payload["policy"] = linkedPayload(
            "class" to policyClass,
            "duration" to policyDuration,
            "redundancy" to "erasure",
        ).apply {
            putUnlessZero(this, "renewable", policyRenewable)
            putUnlessZero(this, "auto_renew", policyAutoRenew)
            putUnlessZero(this, "deletion_policy", policyDeletion)
        }
        return sign(payload, privateKey)
    }

    /** Broadcast of an intent the node created unsigned: [intent] is signed as the node answered it. */
    fun signIntentBroadcast(chainId: String, intent: Map<String, Any?>, privateKey: String, agentKeyId: String = "", agentNonce: Long = 0): String {
        // intent is stored as the value of intent_payload without any re-keying or reordering
        // here, so its own iteration order is what reaches the marshaller.
        val payload = linkedPayload("chain_id" to chainId, "action" to "broadcast_intent", "intent_payload" to intent)
        putUnlessZero(payload, "agent_key_id", agentKeyId)
        putUnlessZero(payload, "agent_nonce", agentNonce)
        return sign(payload, privateKey)
    }

    /** Batch-commit payload with one ordered map per receipt. */
    fun signBatchCommit(
        chainId: String,
        intentId: String,
        user: String,
        receipts: List<Map<String, Any?>>,
        nonce: Long,
        privateKey: String,
        agentKeyId: String = "",
        agentNonce: Long = 0,
    ): String {
        // Each receipt is rebuilt into a fixed set of keys, and extra keys in the input map are
        // dropped. Numeric fields accept any Number and are widened to Long, with 0L when absent.
        val payload = linkedPayload(
            "chain_id" to chainId,
            "action" to "batch_commit",
            "intent_id" to intentId,
            "user" to norm(user),
            "receipts" to receipts.map { r ->
                linkedPayload(
                    "version" to ((r["version"] as? Number)?.toLong() ?: 0L),
                    "miner_address" to (r["miner_address"] ?: ""),
                    "miner_public_key" to (r["miner_public_key"] ?: ""),
                    "user" to (r["user"] ?: ""),
                    "intent_id" to (r["intent_id"] ?: ""),
                    "file_root" to (r["file_root"] ?: ""),
                    "segment_id" to ((r["segment_id"] as? Number)?.toLong() ?: 0L),
                    "segment_root" to (r["segment_root"] ?: ""),
                    "shard_index" to ((r["shard_index"] as? Number)?.toLong() ?: 0L),
                    "shard_id" to (r["shard_id"] ?: ""),
                    "shard_hash" to (r["shard_hash"] ?: ""),
                ).apply {
                    // The optional keys are interleaved with the required ones: shard_cid after
                    // shard_hash, miner_seal after sector_commitment, and miner_endpoint after
                    // expires_at_unix. Each is omitted when null or empty.
                    putUnlessZero(this, "shard_cid", r["shard_cid"])
                    put("shard_size", (r["shard_size"] as? Number)?.toLong() ?: 0L)
                    // sector_commitment defaults to an empty string but, unlike the optional keys,
                    // is always present.
                    put("sector_commitment", r["sector_commitment"] ?: "")
                    putUnlessZero(this, "miner_seal", r["miner_seal"])
                    put("expires_at_unix", (r["expires_at_unix"] as? Number)?.toLong() ?: 0L)
                    putUnlessZero(this, "miner_endpoint", r["miner_endpoint"])
                    // This is the receipt's own signature field, always the last key of the
                    // receipt map; it is not the signature this method returns.
                    put("signature", r["signature"] ?: "")
                }
            },
            "nonce" to nonce,
        )
        // The agent fields follow nonce at the top level, after the receipts list, and only when
        // set.
        putUnlessZero(payload, "agent_key_id", agentKeyId)
        putUnlessZero(payload, "agent_nonce", agentNonce)
        return sign(payload, privateKey)
    }

    /** Create-key-envelope payload. */
    fun signCreateKeyEnvelope(
        chainId: String,
        intentId: String,
        owner: String,
        recipient: String,
        recipientType: String,
        algorithm: String,
        encryptedDataKey: String,
        nonce: String,
        kdf: Map<String, Any?>?,
        expiresAtUnix: Long?,
        accountNonce: Long,
        privateKey: String,
        dataKeyHash: String? = null,
    ): String {
        // Address recipients are normalized; other recipient types are kept as given.
        val normalizedRecipient = if (recipientType == "address") norm(recipient) else recipient
        // owner is always normalized, while recipient was normalized above only for the address
        // type.
        val payload = linkedPayload(
            "chain_id" to chainId,
            "action" to "create_key_envelope",
            "intent_id" to intentId,
            "owner" to norm(owner),
            "recipient" to normalizedRecipient,
            "recipient_type" to recipientType,
            "algorithm" to algorithm,
            "encrypted_data_key" to encryptedDataKey,
        )
        // data_key_hash is omitted when null or empty. nonce here is the envelope's string nonce
        // and is also omitted when empty, unlike account_nonce, which is always signed last.
        putUnlessZero(payload, "data_key_hash", dataKeyHash)
        putUnlessZero(payload, "nonce", nonce)
        // When kdf is given, name and salt default to empty strings, and iterations and
        // parallelism count only when stored as Long.
        if (kdf != null) {
            payload["kdf"] = linkedPayload(
                "name" to (kdf["name"] ?: ""),
                "salt" to (kdf["salt"] ?: ""),
                "memory_kib" to 0L, // always emitted as 0
                "iterations" to ((kdf["iterations"] as? Long) ?: 0L),
                "parallelism" to ((kdf["parallelism"] as? Long) ?: 0L),
            )
        }
        // expires_at_unix is included for any non-null value, 0 as well, because this check is a
        // null test rather than putUnlessZero.
        if (expiresAtUnix != null) payload["expires_at_unix"] = expiresAtUnix
        payload["account_nonce"] = accountNonce
        return sign(payload, privateKey)
    }

    /** Revoke-share payload. */
    fun signRevokeShare(chainId: String, shareId: String, owner: String, accountNonce: Long, privateKey: String): String =
        sign(
            linkedPayload(
                "chain_id" to chainId,
                "action" to "revoke_share",
                "share_id" to shareId,
                "owner" to norm(owner),
                "account_nonce" to accountNonce,
            ),
            privateKey,
        )

    /** Finalize payload; the root is sent as `manifest_root`. */
    fun signFinalize(chainId: String, intentId: String, user: String, manifestRoot: String, nonce: Long, privateKey: String, agentKeyId: String = "", agentNonce: Long = 0): String {
        // manifest_root is always present, even if empty; only the agent fields below are
        // optional.
        val payload = linkedPayload(
            "chain_id" to chainId,
            "action" to "finalize",
            "intent_id" to intentId,
            "user" to norm(user),
            "manifest_root" to manifestRoot,
            "nonce" to nonce,
        )
        putUnlessZero(payload, "agent_key_id", agentKeyId)
        putUnlessZero(payload, "agent_nonce", agentNonce)
        return sign(payload, privateKey)
    }

    /**
     * Collection payloads carry no action key. description is omitted when empty, and metadata is
     * omitted when the map is empty.
     */
    fun signCreateCollection(chainId: String, user: String, name: String, description: String, metadata: Map<String, String>, nonce: Long, privateKey: String): String {
        val payload = linkedPayload(
            "chain_id" to chainId,
            "user" to norm(user),
            "name" to name,
        )
        putUnlessZero(payload, "description", description)
        putSortedMetadata(payload, metadata)
        payload["nonce"] = nonce
        return sign(payload, privateKey)
    }

    /**
     * parent_record, kind, key and manifest_root are each omitted when empty. A record with none
     * of them signs just the four base keys, then metadata if any, then nonce.
     */
    fun signAppendRecord(chainId: String, collectionId: String, user: String, intentId: String, parentRecord: String, kind: String, key: String, manifestRoot: String, metadata: Map<String, String>, nonce: Long, privateKey: String): String {
        val payload = linkedPayload(
            "chain_id" to chainId,
            "collection_id" to collectionId,
            "user" to norm(user),
            "intent_id" to intentId,
        )
        putUnlessZero(payload, "parent_record", parentRecord)
        putUnlessZero(payload, "kind", kind)
        putUnlessZero(payload, "key", key)
        putUnlessZero(payload, "manifest_root", manifestRoot)
        putSortedMetadata(payload, metadata)
        payload["nonce"] = nonce
        return sign(payload, privateKey)
    }

    /**
     * toSortedMap uses natural String order, which compares character codes, so uppercase keys
     * come before lowercase: keys b, A and a become A, a, b.
     */
    private fun putSortedMetadata(payload: LinkedHashMap<String, Any?>, metadata: Map<String, String>) {
        // An empty map writes nothing, so passing no metadata and passing an empty map sign the
        // same payload.
        if (metadata.isEmpty()) return
        // Sort by key alphabetically.
        payload["metadata"] = metadata.toSortedMap().mapValues { it.value }
    }
}
