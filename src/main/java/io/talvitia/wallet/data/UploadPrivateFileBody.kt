/*
 * Encrypts a file under a fresh random key, stores it as erasure-coded shards through a signed
 * on-chain intent, and registers a wrapped copy of the key for the owner. The closure encOf is the
 * single encryption path: planning runs every segment through it, and the shard loader later runs
 * it again, so the shared chaining state prevRef must start from zeroes each time. The owner nonce
 * is read once, then advanced across the intent, the shard upload and the envelope, so these steps
 * must happen in that order. Progress is reported by stage name, with the intent id attached once
 * it exists.
 */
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
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlin.math.ceil

@Suppress("LongParameterList", "LongMethod")
internal suspend fun uploadPrivateFileBody(
    progress: StoragePipeline.Progress,
    source: FileSource,
    dataShards: Int,
    parityShards: Int,
    api: ChainApi,
    privateKey: String,
    user: String,
    durationSeconds: Long,
): PrivateStorage.UploadResult {
    // Only the shard upload gets the throttled wrapper; every other stage reports straight to
    // progress.
    val throttledProgress = StoragePipeline.ThrottledProgress(progress)
    // Fresh file key and nonce base.
    progress.report("encrypting", "")
    val fileKey = Crypto.randomBytes(32)
    val nonceBase = Crypto.randomBytes(32)
    val keyHash = Crypto.sha256Hex(fileKey)
    val segmentSize = StoragePipeline.SEGMENT_SIZE
    val size = source.size
    // At least one segment, even for an empty file: size 0 gives 1, and a size of one segment plus
    // one byte gives 2.
    val segCount = maxOf(1L, if (source.size == 0L) 0L else ceil(source.size.toDouble() / segmentSize).toLong())
    // This hash binds key hash, nonce base, sizes and segment count, and goes into every segment's
    // encryption.
    val planHash = PrivateStorage.segmentPlanHash(
        keyHash, nonceBase, size, segmentSize.toLong(), segCount,
    )
    // Each segment is chained to the previous encrypted segment.
    var prevRef = ByteArray(32)
    // Each call reads and then replaces prevRef, so segments must pass through in index order
    // starting at 0 for the chain to come out the same.
    val encOf = { index: Int, plain: ByteArray ->
        val blob = PrivateStorage.encryptSegment(
            plain, fileKey, nonceBase, keyHash, index.toLong(), planHash, prevRef,
        )
        prevRef = PrivateStorage.segmentChainNext(blob, index.toLong())
        blob
    }
    val plan = StoragePipeline.planFile(source, dataShards, parityShards, encOf, 1)
    val segmentPlans = plan.segmentPlans
    val segmentRoots = plan.segmentRoots
    val shardHashes = plan.shardHashes
    val repairPools = plan.repairPools
    val storedSize = plan.storedSize
    val fileRoot = plan.fileRoot

    val status = api.getStatus()
    // Either key spelling is accepted; with neither present the upload stops before anything is
    // signed.
    val chainId = status.str("chainId") ?: status.str("chain_id") ?: throw ChainError("chain did not report a chain_id", 0)
    val pubKey = Crypto.publicKeyHex(Crypto.hexToBytes(privateKey))
    var ownerNonce = api.getAccount(user).longOrZero("nonce")
    // Unix seconds one hour ahead, fixed before the retry loop so every re-signed intent carries
    // the same deadline.
    val deadline = System.currentTimeMillis() / 1000 + 3600
    // Stored segment size includes the 16-byte AES-GCM tag.
    val segWithTag = segmentSize + 16

    // Signed manifest; its values mirror the encryption object sent in the request body, so
    // changing one means changing the other.
    val manifest = mapOf(
        "algorithm" to "AES-256-GCM/segment-v2",
        "key_hash" to keyHash,
        "nonce_base64" to PrivateStorage.b64(nonceBase),
        "plaintext_size" to source.size,
        "plaintext_segment_size" to segmentSize.toLong(),
    )
    progress.report("creating_intent", "")
    var fee = StoragePipeline.quoteFee(
        api,
        storedSize,
        segWithTag,
        dataShards,
        parityShards,
        durationSeconds,
    )
    var intentRes: JsonObject? = null
    var attempt = 0
    // At most three tries, and only for errors whose message mentions a quote. Trace: fail at
    // attempt 0, re-quote, fail at 1, re-quote, then any failure at attempt 2 is rethrown.
    while (attempt < 3) {
        // Signed inside the loop because a re-quoted fee changes the signed content.
        val signature = TxSigner.signCreateIntent(
            chainId, user, source.name, storedSize, segWithTag.toLong(), fileRoot, segmentRoots,
            segmentPlans, repairPools, dataShards, parityShards, fee, deadline, ownerNonce,
            "standard", durationSeconds, privateKey,
            manifest, policyRenewable = true, policyAutoRenew = false, policyDeletion = "standard",
        )
        val body = GoJson.obj {
            put("user", user)
            put("file_name", source.name)
            put("file_size", storedSize)
            put("segment_size", segWithTag.toLong())
            put("file_root", fileRoot)
            put("segment_roots", segmentRoots)
            put("segments", segmentPlans)
            put("repair_pools", repairPools)
            put(
                "erasure",
                GoJson.obj {
                    put("data_shards", dataShards)
                    put("parity_shards", parityShards)
                    put("shard_size", 0L)
                },
            )
            put(
                "encryption",
                GoJson.obj {
                    put("algorithm", "AES-256-GCM/segment-v2")
                    put("key_hash", keyHash)
                    put("nonce_base64", PrivateStorage.b64(nonceBase))
                    put("plaintext_size", source.size)
                    put("plaintext_segment_size", segmentSize.toLong())
                },
            )
            put(
                "policy",
                GoJson.obj {
                    put("class", "standard")
                    put("duration", durationSeconds)
                    put("redundancy", "erasure")
                    put("renewable", true)
                    put("auto_renew", false)
                    put("deletion_policy", "standard")
                },
            )
            put("locked_fee", fee)
            put("deadline_unix", deadline)
            put("chain_id", chainId)
            put("nonce", ownerNonce)
            put("signature", signature)
            put("public_key", pubKey)
        }
        try {
            val req = GoJson.marshal(body)
            intentRes = api.post("/intents", req)
            break
        } catch (e: ChainError) {
            // A rejected fee quote is re-quoted and the intent is signed again.
            if (attempt < 2 && (e.message ?: "").contains("quote", ignoreCase = true)) {
                fee = StoragePipeline.quoteFee(
                    api,
                    storedSize,
                    segWithTag,
                    dataShards,
                    parityShards,
                    durationSeconds,
                )
                attempt++
                continue
            }
            throw e
        }
    }
    // Non-null here: the loop ends only by break after a successful post or by a thrown error.
    val intent = intentRes!!
    val intentId = intent.str("intent_id") ?: intent.str("intentId") ?: throw ChainError("intent_id missing", 0)
    // The accepted intent used the current nonce, so the next signed call needs the following one.
    ownerNonce += 1L
    progress.report("uploading", intentId)
    val assignments = intent.objArray("assignments").map { it.asGoMap() }
    // Planning ran every segment through encOf; the upload re-encrypts them from the chain's start.
    prevRef = ByteArray(32)
    val loader =
        StoragePipeline.SegmentShardLoader(source, dataShards, parityShards, encOf)
    val outcome = StoragePipeline.uploadShardsCommitFinalize(
        api,
        chainId,
        pubKey,
        intentId,
        user,
        privateKey,
        fileRoot,
        source.name,
        segmentRoots,
        shardHashes,
        assignments,
        dataShards,
        ownerNonce,
        durationSeconds,
        throttledProgress,
        loader,
    )
    val dealId = outcome.dealId
    // The upload step signs its own calls and hands back the nonce to use next, which the key
    // envelope below is signed with.
    ownerNonce = outcome.ownerNonce

    // Wrap the file key for the owner and register the key envelope.
    progress.report("wrapping_key", intentId)
    // The vault key comes from the owner's private key and address; the file key is wrapped with a
    // fresh 12-byte nonce, and the pair holds the wrapped key first and that nonce second.
    val vaultKey = PrivateStorage.deriveStorageVaultKey(privateKey, user)
    val wrapped = PrivateStorage.wrapDataKey(
        fileKey,
        vaultKey,
        "AES-256-GCM/key-wrap-v1",
        Crypto.randomBytes(12),
    )
    // Owner and recipient are the same account, marked as recipient type owner.
    val envSig =
        TxSigner.signCreateKeyEnvelope(
            chainId,
            intentId,
            user,
            user,
            "owner",
            "AES-256-GCM/key-wrap-v1",
            wrapped.first,
            wrapped.second,
            null,
            null,
            ownerNonce,
            privateKey,
            keyHash,
        )
    val envBody =
        GoJson.obj {
            put("intent_id", intentId)
            put("owner", user)
            put("recipient", user)
            put("recipient_type", "owner")
            put("algorithm", "AES-256-GCM/key-wrap-v1")
            put("encrypted_data_key", wrapped.first)
            put("data_key_hash", keyHash)
            put("nonce", wrapped.second)
            put("chain_id", chainId)
            put("account_nonce", ownerNonce)
            put("signature", envSig)
            put("public_key", pubKey)
        }
    val env = api.post("/key-envelopes", GoJson.marshal(envBody))
    // An empty string is returned when the response has no envelope object or neither id spelling.
    val envelopeId =
        env["envelope"]?.jsonObject?.let { it.str("envelope_id") ?: it.str("envelopeId") ?: "" }
            ?: ""

    progress.report("access", intentId)
    // A failure to set the private access policy is swallowed, and the upload is still reported as
    // done.
    runCatching { DealOps.setAccessPolicy(api, user, privateKey, intentId, "private") }
    progress.report("done", "$intentId|$dealId")
    // The plain file key goes back base64-encoded beside the ids; the chain only ever receives its
    // hash and the wrapped copy.
    return PrivateStorage.UploadResult(intentId, dealId, PrivateStorage.b64(fileKey), envelopeId)
}
