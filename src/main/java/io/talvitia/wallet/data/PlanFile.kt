/*
 * Turns a file source into an erasure-coded plan by reading segments in order from one input
 * stream, optionally substituting each segment's bytes, encoding them into shards and hashing
 * those into per-segment roots. The segment roots then form the file root, returned with the
 * entries, repair pools, shard hashes and byte total.
 */
package io.talvitia.wallet.data

import io.talvitia.wallet.crypto.Crypto
import io.talvitia.wallet.crypto.GoJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads the source in 4 MiB segments, erasure-codes each one and collects segment roots,
// shard hashes, manifest entries and repair pools built from each pair of segments.
internal suspend fun planFile(
    minSegments: Int, source: FileSource,
    blobFor: ((Int, ByteArray) -> ByteArray?)?,
    dataShards: Int, parityShards: Int,
): StoragePipeline.PlannedFile {
    val segments = mutableListOf<String>(); val entries = mutableListOf<Map<String, Any?>>()
    val allShards = mutableListOf<List<String>>(); val pool = mutableListOf<Map<String, Any?>>()
    var total = 0L
    // The count is the larger of minSegments and the ceiling of size over SEGMENT_SIZE, so an
    // empty source yields minSegments and a size one byte over SEGMENT_SIZE yields 2.
    val segCount = maxOf(minSegments, if (source.size == 0L) 0 else
        Math.ceil(source.size / StoragePipeline.SEGMENT_SIZE.toDouble()).toInt())
    withContext(Dispatchers.IO) { source.open() }.use { input ->
        var prevShards: List<ByteArray>? = null  // shards of the previous even segment
        for (seg in 0 until segCount) {
            // Segments past the end of the source get want = 0, so segments added to reach
            // minSegments encode empty data.
            val want = minOf(StoragePipeline.SEGMENT_SIZE.toLong(), maxOf(0L, source.size - seg * StoragePipeline.SEGMENT_SIZE.toLong())).toInt()
            var data = withContext(Dispatchers.IO) { readAtMost(input, want) }
            blobFor?.let { it(seg, data)?.let { swapped -> data = swapped } }
            total += data.size
            val shards = Erasure.encodeShards(data, dataShards, parityShards)
            val hashes = shards.map { Crypto.sha256Hex(it) }
            val root = Erasure.merkleRoot(hashes)
            segments += root; allShards += hashes
            entries += GoJson.obj { o -> o["segment_id"] = seg.toLong(); o["segment_root"] = root
                o["shard_hashes"] = hashes; o["shard_cids"] = listOf<String>() }
            // Only an odd segment paired with the even segment before it gets a repair pool, so a
            // final unpaired even segment gets none.
            if (seg % 2 == 1 && prevShards != null) {
                pool += StoragePipeline.buildRepairPool(seg, prevShards!!, shards)
            }
            prevShards = if (seg % 2 == 0) shards else null
        }
    }
    return StoragePipeline.PlannedFile(Erasure.merkleRoot(segments), segments, entries, pool, allShards, total)
}
