/*
 * Uploads one shard to the endpoint assigned to its segment and shard index, and returns the
 * receipt map from that upload. The shared semaphore permit is held across every retry attempt.
 */
package io.talvitia.wallet.data

import io.talvitia.wallet.chain.ChainApi
import io.talvitia.wallet.chain.ChainError
import io.talvitia.wallet.core.retryIo
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun uploadShardReceipt(
    assignmentIndex: StoragePipeline.AssignmentIndex,
    seg: Int,
    index: Int,
    semaphore: Semaphore,
    api: ChainApi,
    intentId: String,
    user: String,
    fileRoot: String,
    segmentRoots: List<String>,
    hashes: List<String>,
    shard: ByteArray,
    policyDigest: String,
): Map<String, Any?> {
    // A missing assignment throws at once, outside both the permit and the retries.
    val assignment = assignmentIndex.endpoint(seg, index)
        ?: throw ChainError("no storage assignment for segment $seg shard $index", 0)
    // Holding the permit around the retries keeps concurrent uploads within the semaphore's limit.
    return semaphore.withPermit {
        retryIo(3) {
            uploadShard(
                api = api, endpoint = assignment, intentId = intentId,
                user = user, fileRoot = fileRoot, seg = seg,
                segmentRoots = segmentRoots,
                index = index, hashes = hashes,
                assignmentIndex = assignmentIndex, shard = shard, policyDigest = policyDigest
            )
        }
    }
}
