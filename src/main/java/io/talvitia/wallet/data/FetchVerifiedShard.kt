/*
 * Fetches one shard while holding a semaphore permit and returns its bytes only when their SHA-256
 * hex matches the indexed hash; any thrown error yields null.
 */
package io.talvitia.wallet.data

import io.talvitia.wallet.chain.ChainApi
import io.talvitia.wallet.crypto.Crypto
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun StoragePipeline.fetchVerifiedShard(
    index: StoragePipeline.ShardIndex,
    segmentIndex: Int,
    shardIndex: Int,
    sem: Semaphore,
    api: ChainApi,
): ByteArray? {
    // With no indexed location, this returns null without taking a permit.
    val loc = index.location(segmentIndex, shardIndex) ?: return null
    return sem.withPermit {
        // A shard whose hash doesn't match the expected one is treated as missing.
        try {
            api.getShard(loc.endpoint, loc.shardHash).also {
                if (!Crypto.sha256Hex(it).equals(loc.shardHash.removePrefix("0x"), ignoreCase = true)) return@withPermit null
            }
        } catch (_: Throwable) { null }
    }
}
