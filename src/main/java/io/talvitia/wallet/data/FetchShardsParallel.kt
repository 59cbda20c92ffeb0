package io.talvitia.wallet.data

import io.talvitia.wallet.chain.ChainApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

// Fetches all shards of one segment in parallel; the shared semaphore allows 4 at a time.
internal suspend fun CoroutineScope.fetchShardsParallel(
    total: Int,
    shardIndex: StoragePipeline.ShardIndex,
    segmentId: Int,
    api: ChainApi,
): List<ByteArray?> {
    // Each call makes its own semaphore and hands it to every task here, so the four-at-a-time
    // limit applies within one segment only.
    val sem = Semaphore(4)
    // awaitAll returns results in shard index order and fails as soon as any fetch task throws.
    return (0 until total).map { idx ->
        async(Dispatchers.IO) { StoragePipeline.fetchVerifiedShard(shardIndex, segmentId, idx, sem, api) }
    }.awaitAll()
}
