/*
 * Uploads a file by planning its erasure-coded segments, signing and posting a storage intent to
 * the chain, then passing the chain's shard assignments to
 * StoragePipeline.uploadShardsCommitFinalize for the transfer, commit and finalize steps. The
 * chain id from getStatus and the account nonce from getAccount feed the intent signature.
 * Whichever nonce the intent consumed, the account nonce without an agent or the agent nonce with
 * one, is advanced by one before later transactions start from it. After finalization, a public
 * access policy is set on a best-effort basis.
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

/**
 * Drives the upload pipeline end-to-end.
 * Returns intent_id, deal_id and the agent nonce.
 */
internal suspend fun uploadFile(
    progress: StoragePipeline.Progress,
    api: ChainApi,
    privateKey: String,
    source: FileSource,
    dataShards: Int,
    parityShards: Int,
    user: String,
    agent: AgentSigner?,
    agentNonce: Long,
    durationSeconds: Long,
): StoragePipeline.UploadOutcome {
    // wrap raw progress with a flood limiter
    val throttlingProgress = StoragePipeline.ThrottledProgress(progress)

    val status = api.getStatus()
    // Either key spelling is accepted; if neither is present the upload stops before any file
    // work, with code 0.
    val chainId = str(status, "chainId") ?: str(status, "chain_id")
        ?: throw ChainError("chain did not report a chain_id", 0)

    // The public key is derived from the account key even when an agent signs; it enters the
    // intent body only without an agent, but it is always passed as signerPub to the later steps.
    val pubHex = Crypto.publicKeyHex(Crypto.hexToBytes(privateKey))

    throttlingProgress.report("erasure", "")
    val plan = StoragePipeline.planFile(source, dataShards, parityShards)

    val acct = api.getAccount(user)
    var nonce = longOrZero(acct, "nonce")

    // Without an agent this stays 0, yet it is still passed to the signer and to the finalize
    // step.
    var effectiveAgentNonce = if (agent != null) {
        StoragePipeline.resolveAgentNonce(api, user, agent.keyId, agentNonce)
    } else 0L

    // The deadline is one day (86400 seconds) after the current Unix time and is fixed once, so
    // every retry signs the same deadline.
    val deadline = (System.currentTimeMillis() / 1000L) + 86400
    // segments are 4 MiB
    var lockedFee = StoragePipeline.quoteFee(
        api, source.size, StoragePipeline.SEGMENT_SIZE,
        dataShards, parityShards, durationSeconds,
    )

    var intent: JsonObject? = null
    // There are up to three submissions. Only the locked fee can change between attempts, and
    // because the fee is a signed field, each attempt signs again.
    for (attempt in 0 until 3) {
        // An agent, when present, signs with its own key and key id; otherwise the account key
        // signs with an empty key id.
        val signingKey = agent?.privateKey ?: privateKey
        val signingKeyId = agent?.keyId ?: ""
        val sigHex = TxSigner.signCreateIntent(
            chainId = chainId,
            user = user,
            fileName = source.name,
            fileSize = source.size,
            segmentSize = StoragePipeline.SEGMENT_SIZE.toLong(),
            fileRoot = plan.fileRoot,
            segmentRoots = plan.segmentRoots,
            segments = plan.segmentPlans,
            repairPools = plan.repairPools,
            dataShards = dataShards,
            parityShards = parityShards,
            lockedFee = lockedFee,
            deadlineUnix = deadline,
            nonce = nonce,
            policyClass = "standard",
            policyDuration = durationSeconds,
            privateKey = signingKey,
            agentKeyId = signingKeyId,
            agentNonce = effectiveAgentNonce,
        )
        val submitBody = GoJson.obj {
            put("user", user)
            put("file_name", source.name)
            put("file_size", source.size)
            put("segment_size", StoragePipeline.SEGMENT_SIZE.toLong())
            put("file_root", plan.fileRoot)
            put("segment_roots", plan.segmentRoots)
            put("segments", plan.segmentPlans)
            put("repair_pools", plan.repairPools)
            put("erasure", StoragePipeline.erasureObject(dataShards, parityShards))
            put("policy", StoragePipeline.policyObject(durationSeconds))
            put("locked_fee", lockedFee)
            put("deadline_unix", deadline)
            put("chain_id", chainId)
            put("nonce", nonce)
            // Agent submissions carry the agent signature and keys, while account submissions
            // carry signature and public_key instead.
            if (agent != null) {
                put("agent_key_id", agent.keyId)
                put("agent_nonce", effectiveAgentNonce)
                put("agent_public_key", agent.publicKeyHex)
                put("agent_signature", sigHex)
            } else {
                put("signature", sigHex)
                put("public_key", pubHex)
            }
        }
        try {
            intent = api.post("/intents", GoJson.marshal(submitBody))
            break
        } catch (err: ChainError) {
            val msg = err.message ?: ""
            // a rejected fee quote is re-quoted and the intent resubmitted
            if (attempt < 2 && msg.contains("quote", ignoreCase = true)) {
                lockedFee = StoragePipeline.quoteFee(
                    api, source.size, StoragePipeline.SEGMENT_SIZE,
                    dataShards, parityShards, durationSeconds,
                )
                continue
            }
            throw err
        }
    }
    // The loop either breaks with intent set or throws, so intent is non-null here.
    val intentObj = intent!!
    val intentId = str(intentObj, "intent_id") ?: str(intentObj, "intentId")
        ?: throw ChainError("intent_id missing", 0)

    // Only the nonce the intent used is bumped, so the next signed transaction starts at the
    // following value.
    if (agent == null) nonce++ else effectiveAgentNonce++

    throttlingProgress.report("uploading", intentId)

    val assignments = objArray(intentObj, "assignments").map { it.asGoMap() }

    // This loader is passed as loadShards, so the upload step obtains each segment's shards from
    // the source with the same shard counts used for planning.
    val shardLoader = StoragePipeline.SegmentShardLoader(
        source, dataShards, parityShards
    )

    val outcome = StoragePipeline.uploadShardsCommitFinalize(
        api = api,
        chainId = chainId,
        signerPub = pubHex,
        intentId = intentId,
        user = user,
        privateKey = privateKey,
        fileRoot = plan.fileRoot,
        fileName = source.name,
        segmentRoots = plan.segmentRoots,
        shardHashesBySegment = plan.shardHashes,
        assignments = assignments,
        dataShards = dataShards,
        startNonce = nonce,
        durationSeconds = durationSeconds,
        progress = throttlingProgress,
        loadShards = shardLoader,
        agent = agent,
        startAgentNonce = effectiveAgentNonce,
    )

    // This report goes to the raw progress rather than the throttled wrapper, so the flood limiter
    // does not apply to it.
    progress.report("access", intentId)
    // a failure to set the access policy does not fail the upload
    runCatching {
        // The access policy is always signed with the account key, even when an agent signed the
        // intent.
        DealOps.setAccessPolicy(api, user, privateKey, intentId, "public")
    }

    // The deal id and agent nonce come from the finalize outcome, not from the local counters.
    return StoragePipeline.UploadOutcome(
        intentId = intentId,
        dealId = outcome.dealId,
        agentNonce = outcome.agentNonce,
    )
}
