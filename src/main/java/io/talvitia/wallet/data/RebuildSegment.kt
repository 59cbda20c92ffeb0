/*
 * Rebuilds one segment's plain bytes from its shards by erasure decoding.
 */
package io.talvitia.wallet.data

internal fun StoragePipeline.rebuildSegment(shards: List<ByteArray?>, dataShards: Int, parityShards: Int, segmentSize: Int, remaining: Long): ByteArray? {
    // With remaining 100 and segmentSize 4096, the target is 100.
    val plainTarget = minOf(segmentSize.toLong(), remaining).toInt()
    return Erasure.decodeShards(shards, dataShards, parityShards, plainTarget)
}
