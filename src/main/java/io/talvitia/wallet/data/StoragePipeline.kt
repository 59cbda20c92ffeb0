/*
 * Turns a FileSource into erasure-coded storage on chain, and reads it back. For upload, planFile
 * reads the source once to hash every shard and build the manifest. The intent is then quoted,
 * created, given its repair pools and broadcast. uploadShardsCommitFinalize reads the source a
 * second time through SegmentShardLoader, sends each shard to its assigned endpoint, and posts
 * signed receipt batches and a finalize. Owner and agent nonces are passed through these calls,
 * and each signed post advances the one that signed it. For download, ShardIndex maps committed
 * shards to endpoints, the manifest roots are checked, and segments are fetched, hash-checked,
 * rebuilt and streamed to a temp file.
 */
package io.talvitia.wallet.data

import io.talvitia.wallet.chain.ChainApi
import io.talvitia.wallet.chain.ChainError
import io.talvitia.wallet.chain.longOrZero
import io.talvitia.wallet.chain.nonce
import io.talvitia.wallet.chain.objArray
import io.talvitia.wallet.chain.str
import io.talvitia.wallet.chain.strArray
import io.talvitia.wallet.crypto.Crypto
import io.talvitia.wallet.crypto.GoJson
import io.talvitia.wallet.crypto.TxSigner
import java.io.File
import java.io.InputStream
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Streams a source file into erasure-coded segments, uploads shards to storage nodes,
 * submits signed receipt batches, and finalizes the intent.
 *
 * Works off a [FileSource] so large files are never loaded into RAM whole:
 * planning and uploading go segment-by-segment.
 */
object StoragePipeline {
    /**
     * Segment length used both when planning and when loading shards for upload; the two must
     * agree or the uploaded shards will not match the planned hashes.
     */
    const val SEGMENT_SIZE = 4 * 1024 * 1024 // 4 MiB
    const val DATA_SHARDS = 4
    const val PARITY_SHARDS = 2

    // Parallel shard uploads at a time, and receipts per signed /batch-commits post.
    private const val SHARD_CONCURRENCY = 4
    /**
     * When the pending receipt list reaches this size, commitPending signs and posts it; any
     * remainder goes out in one final smaller batch.
     */
    private const val RECEIPT_BATCH_SIZE = 8

    /** Erasure layout (data to parity shards) for the given number of storage nodes. */
    fun erasureForMinerCount(nodes: Int): Pair<Int, Int> = when {
        // Three or more nodes get the default 4+2 layout. Exactly one node gets 1+1. Zero, two or
        // a negative count all fall through to 2+2.
        nodes >= 3 -> DATA_SHARDS to PARITY_SHARDS
        nodes == 1 -> 1 to 1
        else -> 2 to 2
    }

    /** "D+P" label for an erasure layout. */
    fun erasureLabel(dataShards: Int, parityShards: Int): String = "$dataShards+$parityShards"

    /**
     * Result of planFile; segmentRoots, segmentPlans and shardHashes all hold one entry per
     * planned segment, in segment order.
     */
    class PlannedFile(
        val fileRoot: String,
        val segmentRoots: List<String>,
        val segmentPlans: List<Map<String, Any?>>,
        val repairPools: List<Map<String, Any?>>,
        val shardHashes: List<List<String>>,
        /** Bytes actually committed to storage, after the optional [planFile] transform. */
        val storedSize: Long,
    )

    /**
     * Lookup of intent assignments by (segment, shard). Entries whose segment_id or shard_index is
     * not a Long are skipped, and a later duplicate key replaces an earlier one.
     */
    class AssignmentIndex(assignments: List<Map<String, Any?>>) {
        /**
         * Sized at twice the assignment count so the map is unlikely to rehash while the init
         * block fills it.
         */
        private val byKey = HashMap<Long, Map<String, Any?>>(assignments.size * 2)

        init {
            for (a in assignments) {
                val seg = a["segment_id"] as? Long ?: continue
                val shard = a["shard_index"] as? Long ?: continue
                byKey[key(seg, shard)] = a
            }
        }

        /**
         * Null when no assignment exists for the pair or its endpoint is not a String;
         * uploadShardsCommitFinalize turns that null into a ChainError.
         */
        fun endpoint(segmentId: Int, shardIndex: Int): String? =
            byKey[key(segmentId.toLong(), shardIndex.toLong())]?.get("endpoint") as? String

        /**
         * A missing assignment or a non-String shard_cid gives an empty string, which is placed in
         * the receipt as is.
         */
        fun shardCid(segmentId: Int, shardIndex: Int): String =
            byKey[key(segmentId.toLong(), shardIndex.toLong())]?.get("shard_cid") as? String ?: ""

        /**
         * Packs the segment into the high 32 bits and the shard into the low 32 bits, e.g. segment
         * 3, shard 5 gives 0x0000000300000005.
         */
        private fun key(seg: Long, shard: Long) = (seg shl 32) or (shard and 0xFFFFFFFFL)
    }

    /**
     * Streaming planner: walks the source segment-by-segment (one segment in memory at a
     * time), optionally transforming plaintext segments via [blobFor] before erasure coding.
     * Plans at least [minSegments] segments, padding with empty segments when the file is smaller.
     */
    internal suspend fun planFile(
        source: FileSource,
        dataShards: Int,
        parityShards: Int,
        blobFor: ((Int, ByteArray) -> ByteArray)? = null,
        minSegments: Int = 0,
    ): PlannedFile = withContext(Dispatchers.Default) {
        var seg = 0
        // Sums the sizes after blobFor, so it can differ from source.size when a transform changes
        // segment length.
        var storedSize = 0L

        // All segment plans are built first and the repair pools last.
        val planned = ArrayList<PlannedSegment>()
        val segmentRoots = ArrayList<String>()
        val shardHashes = ArrayList<List<String>>()

        // The stream is closed by use even if reading, blobFor or erasure coding throws.
        source.open().use { input ->
            var remaining = source.size
            var wroteAnySegment = false
            // Runs at least once, so an empty file still plans one empty segment, and it keeps
            // adding empty segments until minSegments is reached. A 10 MiB file with minSegments 5
            // gives segments of 4, 4, 2, 0 and 0 MiB.
            while (remaining > 0 || !wroteAnySegment || seg < minSegments) {
                // Caps each read at SEGMENT_SIZE and at the bytes left, with negatives clamped to
                // 0, so padding segments request zero bytes.
                val want = minOf(SEGMENT_SIZE.toLong(), maxOf(remaining, 0)).toInt()
                val plain = readAtMost(input, want)
                // The transform gets the segment index and the plaintext; with no blobFor the
                // plaintext itself is erasure-coded.
                val enc = blobFor?.invoke(seg, plain) ?: plain
                val ps = planSegment(enc, dataShards, parityShards)
                storedSize += enc.size.toLong()
                segmentRoots += ps.segRoot
                shardHashes += ps.shardHashes
                planned += ps
                // Decrements by the requested length, not by how many bytes readAtMost returned.
                remaining -= want.toLong()
                wroteAnySegment = true
                seg++
            }
        }

        // Each pool covers a pair of neighbouring segments: (seg - 1, seg).
        val pools = (1 until planned.size step 2).map { s ->
            buildRepairPool(s, planned[s - 1].shardBytes, planned[s].shardBytes)
        }

        // The file root is the merkle root over the segment roots in segment order.
        PlannedFile(
            fileRoot = Erasure.merkleRoot(segmentRoots),
            segmentRoots = segmentRoots,
            segmentPlans = planned.mapIndexed { i, ps -> segmentPlanMap(ps, i) },
            repairPools = pools,
            shardHashes = shardHashes,
            storedSize = storedSize,
        )
    }

    /** Cross-parity repair pool for segments `seg - 1` and `seg`. */
    internal fun buildRepairPool(seg: Int, a: List<ByteArray>, b: List<ByteArray>): Map<String, Any?> {
        // Each parity shard is hashed just like a normal shard, so the chain can check it by its
        // sha256 hex.
        val parity = Erasure.crossParity(a, b)
        val parityHashes = parity.map { Crypto.sha256Hex(it) }
        return GoJson.obj {
            val first = seg - 1
            // Pools pair segments (0,1), (2,3) and so on, so pool_id is the first segment index
            // halved; with 5 segments there are pools 0 and 1, and segment 4 has no pool.
            put("pool_id", (first / 2).toLong())
            put("segment_ids", listOf(first.toLong(), seg.toLong()))
            put("cross_parity", GoJson.obj {
                put("shard_hashes", parityHashes)
                // No CIDs are known at planning time, so the list is sent empty.
                put("shard_cids", emptyList<String>())
                // Every parity shard is assumed to be as long as the first one; with no parity
                // shards the size is 0.
                put("shard_size", (parity.firstOrNull()?.size ?: 0).toLong())
            })
        }
    }

    /**
     * Lazy, in-order segment shard loader for [uploadShardsCommitFinalize]: reads one
     * segment from [source] at a time (optionally transformed via [blobFor]), erasure-codes
     * it, and hands its shards to the uploader — only one segment is ever in memory.
     */
    class SegmentShardLoader(
        private val source: FileSource,
        internal val dataShards: Int,
        internal val parityShards: Int,
        internal val blobFor: ((Int, ByteArray) -> ByteArray)? = null,
    ) {
        /**
         * Opened lazily on the first shards call and kept open between calls, so each segment
         * continues where the last one stopped.
         */
        internal var input: InputStream? = null
        /**
         * Index the next call must ask for; it starts at 0 and grows by one per call.
         */
        private var nextSegment = 0

        /**
         * Re-reads segment segmentIndex and erasure-codes it again, so the caller gets the same
         * shard bytes whose hashes planFile committed, as long as blobFor and the layout match the
         * ones used when planning.
         */
        suspend fun shards(segmentIndex: Int): List<ByteArray> {
            // Reading is sequential, so an out-of-order index would return the wrong bytes;
            // requiring the exact next index prevents that.
            require(segmentIndex == nextSegment) { "segment loader must be consumed in order" }
            if (input == null) input = withContext(Dispatchers.IO) { source.open() }
            // Same length rule as planFile: for a 10 MiB source, index 2 gives 2 MiB, and any
            // index past the end gives 0.
            val want = minOf(SEGMENT_SIZE.toLong(), maxOf(source.size - segmentIndex.toLong() * SEGMENT_SIZE, 0)).toInt()
            val plain = withContext(Dispatchers.IO) { readPlainSegment(want) }
            // Advanced only after the read succeeds, so a failed read leaves the expected index
            // unchanged.
            nextSegment++
            return withContext(Dispatchers.Default) {
                val enc = blobFor?.invoke(segmentIndex, plain) ?: plain
                planSegment(enc, dataShards, parityShards).shardBytes
            }
        }

        /**
         * Errors while closing are swallowed; input is cleared so a later shards call would open
         * the source again.
         */
        fun close() {
            runCatching { input?.close() }
            input = null
        }
    }

    /**
     * Per-shard storage-node locations of committed shards, keyed by segment and shard
     * index. Shards without an endpoint or hash are left out.
     */
    class ShardIndex private constructor(private val byKey: Map<Long, JsonObject>) {
        /**
         * Null when the pair is absent, or when its endpoint or shard_hash is missing or blank.
         */
        fun location(segmentId: Int, shardIndex: Int): ShardLocation? {
            val shard = byKey[key(segmentId, shardIndex)] ?: return null
            return ShardLocation(
                segmentId = segmentId,
                shardIndex = shardIndex,
                endpoint = str(shard, "endpoint")?.takeIf { it.isNotBlank() } ?: return null,
                shardHash = str(shard, "shard_hash")?.takeIf { it.isNotBlank() } ?: return null,
            )
        }

        /** Complete hash row for [segmentId], or null if any shard is unconfirmed/missing. */
        fun completeHashes(segmentId: Int, total: Int): List<String>? {
            // Builds one entry per shard index in 0 until total, so total must be the full data
            // plus parity count.
            val hashes = (0 until total).map { index ->
                byKey[key(segmentId, index)]?.let { str(it, "shard_hash") }?.takeIf { it.isNotBlank() }
            }
            // One missing or blank hash makes the whole row unusable, because the merkle root
            // needs every shard.
            if (hashes.any { it == null }) return null
            return hashes.filterNotNull()
        }

        companion object {
            fun fromResponse(resp: JsonObject): ShardIndex {
                val map = HashMap<Long, JsonObject>()
                for (shard in objArray(resp, "shards")) {
                    // Keeps only entries whose committed field prints as true; absent or false
                    // entries are dropped.
                    if (shard["committed"]?.toString() != "true") continue
                    // A missing segment or shard index is read through longOrZero and then
                    // truncated to Int.
                    val segmentId = longOrZero(shard, "segment_id").toInt()
                    val shardIndex = longOrZero(shard, "shard_index").toInt()
                    if (str(shard, "endpoint").isNullOrBlank()) continue
                    if (str(shard, "shard_hash").isNullOrBlank()) continue
                    // A later entry for the same segment and shard replaces an earlier one.
                    map[key(segmentId, shardIndex)] = shard
                }
                return ShardIndex(map)
            }

            /**
             * Same high/low 32-bit packing as AssignmentIndex.key, but built from Int inputs.
             */
            private fun key(seg: Int, shard: Int) = (seg.toLong() shl 32) or (shard.toLong() and 0xFFFFFFFFL)
        }
    }

    data class ShardLocation(val segmentId: Int, val shardIndex: Int, val endpoint: String, val shardHash: String)

    /**
     * agentNonce is the next agent nonce after finalize; without an agent it is just the value
     * passed in.
     */
    data class UploadOutcome(val intentId: String, val dealId: String, val agentNonce: Long)

    /** Progress callback. */
    interface Progress { fun report(stage: String, detail: String) }

    /** Forwards a report only when the stage changes or [intervalMs] has passed since the last one. */
    class ThrottledProgress(
        private val delegate: Progress,
        private val intervalMs: Long = 100,
    ) : Progress {
        /**
         * Starts at 0, so the first report always passes the interval test.
         */
        private var lastAt = 0L
        private var lastStage = ""

        override fun report(stage: String, detail: String) {
            val now = System.currentTimeMillis()
            // A stage change is always forwarded. Within one stage, with 100 ms, reports at 0, 50
            // and 120 ms forward the first and last and drop the middle.
            if (stage != lastStage || now - lastAt >= intervalMs) {
                lastStage = stage
                lastAt = now
                delegate.report(stage, detail)
            }
        }
    }

    /**
     * Plans the whole file, quotes and creates the intent, registers repair pools, broadcasts the
     * intent under the owner or agent key, then uploads shards and finalizes. Returns the intent
     * id, deal id and the next agent nonce.
     */
    suspend fun upload(
        api: ChainApi,
        user: String,
        privateKey: String,
        source: FileSource,
        dataShards: Int,
        parityShards: Int,
        durationSeconds: Long,
        progress: Progress,
        agent: AgentSigner? = null,
        agentNonce: Long = 0,
    ): UploadOutcome = withContext(Dispatchers.Default) {
        progress.report("planning", "")
        // The plan is built without blobFor, so the loader created below must also skip it for the
        // shard hashes to match.
        val f = planFile(source, dataShards, parityShards)

        progress.report("quote", "")
        val quoteBody = GoJson.marshal(GoJson.obj {
            // The quote is priced on the stored size, not on the raw source size.
            put("file_size", f.storedSize)
            put("segment_size", SEGMENT_SIZE)
            put("erasure", erasureObject(dataShards, parityShards))
            put("policy", policyObject(durationSeconds))
        })
        val quote = api.post("/storage/quote", quoteBody)
        // The quoted fee becomes max_fee in the intent body below.
        val required = longOrZero(quote, "required_fee")

        progress.report("intent", "fee=$required")
        val intentBody = GoJson.marshal(GoJson.obj {
            put("user", user)
            put("file_name", source.name)
            put("file_root", f.fileRoot)
            put("segment_roots", f.segmentRoots)
            put("segment_count", f.segmentRoots.size)
            put("file_size", f.storedSize)
            put("segment_size", SEGMENT_SIZE)
            put("erasure", erasureObject(dataShards, parityShards))
            put("policy", policyObject(durationSeconds))
            put("max_fee", required)
            put("segments", f.segmentPlans)
        })
        // The create response supplies intent_id and, further down, the shard assignments, and it
        // is also the payload that gets broadcast and signed.
        val intent = api.create("/intents", intentBody)
        val intentId = str(intent, "intent_id") ?: throw ChainError("intent broadcast missing intent_id", 0)
        // Pools are posted one at a time before the broadcast; a failing post throws and stops the
        // upload.
        f.repairPools.forEach { pool ->
            api.create("/intents/$intentId/repair-pools", GoJson.marshal(pool))
        }

        // A stale agent nonce is rejected, so ask the chain for the current one.
        var agentSeq = if (agent != null) resolveAgentNonce(api, user, agent.keyId, agentNonce) else agentNonce
        // The owner's account nonce is fetched only at this point, after intent creation and pool
        // registration.
        var nonce = api.getAccount(user).nonce.toLong()
        api.post("/intents/broadcast", GoJson.marshal(GoJson.obj {
            put("intent_payload", intent)
            put("agent_key_id", agent?.keyId ?: "")
            // Signed with the agent key, key id and agent nonce when an agent is given, and
            // otherwise with the owner key, an empty key id and the passed agentNonce.
            put("signature", TxSigner.signIntentBroadcast(api.chainId(), intent,
                agent?.privateKey ?: privateKey, agent?.keyId ?: "", agentSeq))
            put("agent_public_key", agent?.publicKeyHex ?: "")
        }))
        // The broadcast used one nonce of whichever key signed it, so that counter moves on before
        // the batch commits use it.
        if (agent == null) nonce++ else agentSeq++

        val assignments = objArray(intent, "assignments").map { a ->
            mapOf<String, Any?>(
                "segment_id" to longOrZero(a, "segment_id"),
                "shard_index" to longOrZero(a, "shard_index"),
                "endpoint" to str(a, "endpoint"),
                "shard_cid" to str(a, "shard_cid"),
            )
        }

        // A new loader re-reads the source from the start, so the source must yield the same bytes
        // a second time.
        uploadShardsCommitFinalize(
            api, api.chainId(), api.publicKeyHex(privateKey), intentId, user, privateKey,
            f.fileRoot, source.name, f.segmentRoots, f.shardHashes, assignments, dataShards,
            nonce, durationSeconds, progress, SegmentShardLoader(source, dataShards, parityShards), agent, agentSeq,
        ).let { UploadOutcome(intentId, it.dealId, it.agentNonce) }
    }

    internal fun erasureObject(dataShards: Int, parityShards: Int): Map<String, Any?> = GoJson.obj {
        put("data_shards", dataShards)
        put("parity_shards", parityShards)
        // Shard size is always sent as 0 here.
        put("shard_size", 0L)
    }

    internal fun policyObject(durationSeconds: Long): Map<String, Any?> = GoJson.obj {
        // Marshalled and hashed as the policy_hash in every receipt, so any change to these fields
        // changes that hash.
        put("class", "standard")
        put("duration", durationSeconds)
        put("redundancy", "erasure")
    }

    /** The agent key's current nonce on chain, or [fallback] when it can't be looked up. */
    internal suspend fun resolveAgentNonce(api: ChainApi, master: String, keyId: String, fallback: Long): Long =
        runCatching {
            // Any exception from the lookup, or no key with a matching key_id, returns fallback; a
            // matching key's nonce is read through longOrZero.
            val keys = api.getAgentKeys(master)
            objArray(keys, "keys").map { it.jsonObject }
                .firstOrNull { str(it, "key_id") == keyId }
                ?.let { longOrZero(it, "nonce") } ?: fallback
        }.getOrDefault(fallback)

    /**
     * The nonces after finalize. Only the one that signed has moved: owner without an agent, agent
     * otherwise.
     */
    class FinalizeOutcome(val dealId: String, val ownerNonce: Long, val agentNonce: Long)

    /** The signed /batch-commits body, put into [o]; [BatchCommitBody] carries its values here. */
    internal fun putBatchCommitFields(
        intentId: String, user: String, receipts: ArrayList<*>, chainId: String, nonce: Long,
        agent: AgentSigner?, agentNonce: Long, sig: String, signerPub: String, o: GoJson.Obj,
    ): Any? = o.apply {
        // The same field names as the finalize body in uploadShardsCommitFinalize, but with
        // receipts in place of manifest_root.
        put("intent_id", intentId)
        put("user", user)
        put("receipts", receipts)
        put("chain_id", chainId)
        put("nonce", nonce)
        // With an agent, the signature and public key go under agent_ fields and owner nonce is
        // still sent; without one they go under signature and public_key.
        if (agent != null) {
            put("agent_key_id", agent.keyId)
            put("agent_nonce", agentNonce)
            put("agent_public_key", agent.publicKeyHex)
            put("agent_signature", sig)
        } else {
            put("signature", sig)
            put("public_key", signerPub)
        }
    }

    /** One segment erasure-coded: its shards, their sha256 hex hashes and the merkle root over them. */
    class PlannedSegment(val segRoot: String, val shardHashes: List<String>, val shardBytes: List<ByteArray>)

    internal fun planSegment(bytes: ByteArray, dataShards: Int, parityShards: Int): PlannedSegment {
        /**
         * Segment root is the merkle root of the shard hashes in shard order, so reordering shards
         * changes the root.
         */
        val shards = Erasure.encodeShards(bytes, dataShards, parityShards)
        val hashes = shards.map { Crypto.sha256Hex(it) }
        return PlannedSegment(Erasure.merkleRoot(hashes), hashes, shards)
    }

    /** The intent's manifest entry for segment [seg]. */
    internal fun segmentPlanMap(ps: PlannedSegment, seg: Int): Map<String, Any?> = GoJson.obj {
        // The segment index becomes its id, so ids run 0 to n-1 in file order.
        put("segment_id", seg.toLong()); put("segment_root", ps.segRoot)
        put("shard_hashes", ps.shardHashes); put("shard_cids", emptyList<String>())
    }

    /**
     * Uploads → receipts → finalize for an already-broadcast intent. Receipts are committed
     * in signed batches of [RECEIPT_BATCH_SIZE]; finalize only runs once every segment has at
     * least [dataShards] receipts. Returns the chain-assigned deal id and the next nonces.
     */
    @Throws(ChainError::class)
    internal suspend fun uploadShardsCommitFinalize(
        api: ChainApi,
        chainId: String,
        signerPub: String,
        intentId: String,
        user: String,
        privateKey: String,
        fileRoot: String,
        fileName: String,
        segmentRoots: List<String>,
        shardHashesBySegment: List<List<String>>,
        assignments: List<Map<String, Any?>>,
        dataShards: Int,
        startNonce: Long,
        durationSeconds: Long,
        progress: Progress,
        loadShards: SegmentShardLoader,
        agent: AgentSigner? = null,
        startAgentNonce: Long = 0,
    ): FinalizeOutcome {
        // Mutable counters shared with commitPending, which advances one of them after every batch
        // post.
        var ownerNonce = startNonce
        var agentNonce = startAgentNonce
        val assignmentIndex = AssignmentIndex(assignments)
        // Receipts per segment, checked against dataShards before finalizing.
        val perSeg = IntArray(segmentRoots.size)
        val pending = ArrayList<Map<String, Any?>>()
        val completed = AtomicInteger(0) // shards uploaded + receipted so far (across all segments)
        // Assumes every segment has as many hashes as the first one; with no segments it is 0.
        val totalShards = segmentRoots.size * (shardHashesBySegment.firstOrNull()?.size ?: 0)
        // A permit is held for each upload, so no more than SHARD_CONCURRENCY uploads run at once.
        val uploadGate = Semaphore(SHARD_CONCURRENCY) // shared across segments
        // Computed once over the same policy object the upload intent used, so every receipt
        // carries the same value.
        val policyHash = Crypto.sha256Hex(GoJson.marshal(policyObject(durationSeconds)).toByteArray(Charsets.UTF_8))

        suspend fun commitPending() {
            // A no-op on an empty list, so the final call after the loop posts nothing when the
            // count was an exact multiple of the batch size.
            if (pending.isEmpty()) return
            val txPayload = pending.toList() // signed over the same receipts the body carries
            // Snapshot of the nonce being signed over; the counter only advances after the post
            // returns without throwing.
            val commitNonce = ownerNonce
            val sig = TxSigner.signBatchCommit(chainId, intentId, user, txPayload, commitNonce,
                agent?.privateKey ?: privateKey, agent?.keyId ?: "", agentNonce)
            val body = GoJson.marshal(GoJson.obj {
                BatchCommitBody(intentId, user, ArrayList(txPayload), chainId, commitNonce,
                    agent, agentNonce, sig, signerPub).invoke(this)
            })
            api.post("/batch-commits", body)
            // Six receipts per segment (4+2) over 3 segments gives 18 receipts and commits after
            // the 8th, the 16th, and the final 2, so three nonces are used before finalize.
            if (agent == null) ownerNonce++ else agentNonce++
            pending.clear()
        }

        try {
            for (segIdx in segmentRoots.indices) {
                // Segments are loaded strictly in order, which the loader requires.
                val shards = loadShards.shards(segIdx)
                val hashes = shardHashesBySegment[segIdx]
                // awaitAll fails if any upload throws, so a single failed shard aborts the whole
                // segment and the call, and no receipt for that segment is queued.
                val receipts = withContext(Dispatchers.IO) {
                    shards.indices.map { shardIdx ->
                        async {
                            uploadGate.withPermit {
                                // Looked up inside the permit; a missing assignment throws a
                                // ChainError and fails the segment.
                                val endpoint = assignmentIndex.endpoint(segIdx, shardIdx)
                                    ?: throw ChainError("no assignment for segment $segIdx shard $shardIdx", 0)
                                uploadShard(api, endpoint, intentId, user, fileRoot, segIdx, segmentRoots, shardIdx, hashes, assignmentIndex, shards[shardIdx], policyHash)
                                mapOf<String, Any?>(
                                    "intent_id" to intentId,
                                    "user" to user,
                                    "file_root" to fileRoot,
                                    "segment_root" to segmentRoots[segIdx],
                                    "segment_id" to segIdx,
                                    "shard_index" to shardIdx,
                                    "shard_cid" to assignmentIndex.shardCid(segIdx, shardIdx),
                                    "commitment_hash" to hashes[shardIdx],
                                    "policy_hash" to policyHash,
                                )
                            }
                        }
                    }.awaitAll()
                }
                // Batches can span segments: with 6 shards per segment, the first commit holds all
                // of segment 0 and two receipts of segment 1.
                for (receipt in receipts) {
                    pending.add(receipt)
                    perSeg[segIdx]++
                    if (pending.size >= RECEIPT_BATCH_SIZE) commitPending()
                }
                // Counts whole segments at a time, so progress moves in steps of the shard count.
                val uploaded = completed.addAndGet(shards.size)
                progress.report("uploading", "$intentId $uploaded/$totalShards")
            }
            commitPending() // final partial batch
        } finally {
            // Runs on success and on failure, so the source stream is never left open.
            loadShards.close()
        }

        // A segment with fewer than dataShards receipts cannot be rebuilt, so finalize is refused
        // if any exist.
        val missing = perSeg.count { it < dataShards }
        if (missing > 0) throw ChainError("only ${segmentRoots.size - missing}/${segmentRoots.size} segments reached $dataShards receipts", 0)

        progress.report("finalizing", intentId)
        // The manifest root signed and sent is the sha256 hex of the file root and file name
        // joined by a colon.
        val manifestRootInput = Crypto.sha256Hex("$fileRoot:$fileName".toByteArray(Charsets.UTF_8))
        // Uses the nonce left after the last batch commit, so finalize must come after all
        // commits.
        val fsig = TxSigner.signFinalize(chainId, intentId, user, manifestRootInput, ownerNonce,
            agent?.privateKey ?: privateKey, agent?.keyId ?: "", agentNonce)
        val finalizeBody = GoJson.marshal(GoJson.obj {
            put("intent_id", intentId)
            put("user", user)
            put("manifest_root", manifestRootInput)
            put("chain_id", chainId)
            put("nonce", ownerNonce)
            if (agent != null) {
                put("agent_key_id", agent.keyId)
                put("agent_nonce", agentNonce)
                put("agent_public_key", agent.publicKeyHex)
                put("agent_signature", fsig)
            } else {
                put("signature", fsig)
                put("public_key", signerPub)
            }
        })
        val deal = api.post("/finalize", finalizeBody)
        // Advanced only after /finalize returns, matching how the batch commits count.
        if (agent == null) ownerNonce++ else agentNonce++

        val dealId = str(deal, "deal_id") ?: ""
        progress.report("done", "$intentId|$dealId")
        return FinalizeOutcome(dealId, ownerNonce, agentNonce)
    }

    /** Asks the chain for the fee of storing a file of the given shape. */
    internal suspend fun quoteFee(
        api: ChainApi,
        fileSize: Long,
        segmentSize: Int,
        dataShards: Int,
        parityShards: Int,
        durationSeconds: Long = 0,
    ): Long {
        val body = GoJson.marshal(GoJson.obj {
            put("file_size", fileSize)
            put("segment_size", segmentSize)
            put("erasure", erasureObject(dataShards, parityShards))
            // Unlike upload's quote, the policy here carries only the duration.
            put("policy", GoJson.obj { put("duration", durationSeconds) })
        })
        val quote = api.post("/storage/quote", body)
        return longOrZero(quote, "required_fee")
    }

    /** A fresh temp file for a streamed download — the caller owns (and must delete) it. */
    fun newTempFile(dir: File): File = File.createTempFile("talvitia-dl-", ".part", dir)

    /** Downloads an intent and streams the reconstructed bytes to a temp file. */
    suspend fun downloadAnyToFile(
        api: ChainApi,
        intentId: String,
        owner: String,
        privateKey: String,
        dir: File,
        progress: Progress,
    ): Pair<String, File> = withContext(Dispatchers.Default) {
        progress.report("resolving", intentId)
        // Reports the resolving stage once, then hands the work to resolveAndDownloadToFile.
        resolveAndDownloadToFile(api, intentId, owner, privateKey, dir, progress)
    }

    /** Streams every segment to a temp file. The caller owns (and must delete) it. */
    internal suspend fun downloadIntentToFile(
        api: ChainApi,
        intent: JsonObject,
        intentId: String,
        dir: File,
        progress: Progress,
    ): Pair<String, File> {
        // A missing or blank file name falls back to the intent id.
        val fileName = str(intent, "file_name")?.takeIf { it.isNotBlank() } ?: intentId
        val erasure = intent["erasure"]?.jsonObject
        // A missing erasure object, or a layout value of 0 or less, falls back to the default 4+2.
        val d = erasure?.let { longOrZero(it, "data_shards").toInt() }?.takeIf { it > 0 } ?: DATA_SHARDS
        val p = erasure?.let { longOrZero(it, "parity_shards").toInt() }?.takeIf { it > 0 } ?: PARITY_SHARDS
        val segSize = longOrZero(intent, "segment_size").toInt()
        val fileSize = longOrZero(intent, "file_size")
        val segments = objArray(intent, "segments")

        val resp = api.getIntentShards(intentId)
        val index = ShardIndex.fromResponse(resp)
        // Manifest roots are checked before any shard is fetched, so a mismatching manifest fails
        // without writing anything.
        verifyManifestRoots(intent, index, d + p)

        // Stream to a temp file: only one segment is ever resident.
        val tmp = newTempFile(dir)
        var written = 0L
        try {
            // The writer is closed by use, including when a segment fails.
            withContext(Dispatchers.IO) { tmp.outputStream().buffered() }.use { out ->
                for (segId in segments.indices) {
                    // All data and parity slots are requested; slots that are missing or fail
                    // their hash come back as null.
                    val shards = coroutineScope { fetchShardsParallel(d + p, index, segId, api) }
                    // Bytes still owed up to file_size, never negative; it is passed to
                    // rebuildSegment along with segSize.
                    val remaining = (fileSize - written).coerceAtLeast(0L)
                    val segment = withContext(Dispatchers.Default) { rebuildSegment(shards, d, p, segSize, remaining) }
                        ?: throw ChainError("segment $segId: not enough shards to reconstruct", 0)
                    withContext(Dispatchers.IO) { out.write(segment) }
                    written += segment.size
                    progress.report("downloading", "segment ${segId + 1}/${segments.size}")
                }
            }
        } catch (e: Throwable) {
            // Any failure, cancellation included, deletes the partial file before rethrowing, so
            // the caller only ever gets a complete file.
            tmp.delete()
            throw e
        }
        progress.report("done", intentId)
        return fileName to tmp
    }

    /**
     * Fetches all [total] shards of a segment concurrently. A slot is null when the shard
     * has no known location, could not be fetched, or does not match its committed hash.
     */
    internal suspend fun fetchShardsParallel(
        api: ChainApi,
        shardIndex: ShardIndex,
        segmentId: Int,
        total: Int,
    ): List<ByteArray?> = coroutineScope {
        (0 until total).map { shard ->
            async {
                // A shard with no committed location is null straight away, with no request made.
                val loc = shardIndex.location(segmentId, shard) ?: return@async null
                // A fetch error, or bytes whose sha256 differs from the committed hash, also gives
                // null. The compare ignores case and an 0x prefix on the stored hash.
                runCatching { api.getShard(loc.endpoint, loc.shardHash) }.getOrNull()
                    ?.takeIf { Crypto.sha256Hex(it).equals(loc.shardHash.removePrefix("0x"), ignoreCase = true) }
            }
        }.awaitAll()
    }

    /** Checks segment roots against their shard hashes and the file root against the segment roots. */
    @Throws(ChainError::class)
    internal fun verifyManifestRoots(intent: JsonObject, shardIndex: ShardIndex? = null, totalShards: Int = 0) {
        // Hashes may or may not carry an 0x prefix, so both sides are stripped before comparing.
        val strip = { hash: String -> hash.removePrefix("0x") }
        for (segment in objArray(intent, "segments")) {
            val segmentId = longOrZero(segment, "segment_id").toInt()
            val expectedRoot = strip(str(segment, "segment_root").orEmpty())
            // Segments without a root are skipped, not rejected.
            if (expectedRoot.isEmpty()) continue
            val manifestHashes = strArray(segment, "shard_hashes").map(strip)
            // The manifest's own hashes are used when all of them are present; otherwise the
            // committed row from shardIndex is used, and with neither the segment is skipped.
            val hashes = manifestHashes.takeIf { hashes -> hashes.isNotEmpty() && hashes.all { it.isNotBlank() } }
                ?: shardIndex?.completeHashes(segmentId, totalShards)?.map(strip)
                ?: continue
            // Only a full row of exactly totalShards hashes is checked, because a partial row
            // cannot reproduce the root.
            if (hashes.size != totalShards) continue
            if (Erasure.merkleRoot(hashes) != expectedRoot) {
                throw ChainError("manifest segment $segmentId root does not match its shard hashes", 0)
            }
        }
        val segmentRoots = strArray(intent, "segment_roots").map(strip)
        val fileRootHex = strip(str(intent, "file_root") ?: "")
        // The file root is checked only when both it and the segment roots list are present.
        if (segmentRoots.isNotEmpty() && fileRootHex.isNotEmpty() && Erasure.merkleRoot(segmentRoots) != fileRootHex) {
            throw ChainError("manifest file root does not match its segment roots", 0)
        }
    }
}
