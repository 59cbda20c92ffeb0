/*
 * Turns one plain segment into erasure-coded shards, first passing it through blobFor when set.
 */
package io.talvitia.wallet.data

internal fun StoragePipeline.SegmentShardLoader.encodeSegmentShards(segmentIndex: Int, plain: ByteArray): List<ByteArray> {
    val blob = blobFor?.invoke(segmentIndex, plain) ?: plain
    return Erasure.encodeShards(blob, dataShards, parityShards)
}
