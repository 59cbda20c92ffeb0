/*
 * Uploads every shard of one segment concurrently, one async child per shard, and returns their
 * receipt maps in shard order; any failure cancels the remaining children.
 */
package io.talvitia.wallet.data

import io.talvitia.wallet.chain.ChainApi
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

internal suspend fun uploadSegmentReceipts(
    shards: List<ByteArray>,
    assignmentIndex: StoragePipeline.AssignmentIndex,
    seg: Int,
    semaphore: Semaphore,
    api: ChainApi,
    intentId: String,
    user: String,
    fileRoot: String,
    segmentRoots: List<String>,
    hashes: List<String>,
    policyDigest: String,
) = coroutineScope {
    // Each shard's list position is passed on as its shard index.
    shards.mapIndexed { index, shard ->
        async {
            uploadShardReceipt(
                assignmentIndex, seg, index, semaphore,
                api, intentId, user, fileRoot,
                segmentRoots, hashes, shard, policyDigest
            )
        }
    }.awaitAll()
}
