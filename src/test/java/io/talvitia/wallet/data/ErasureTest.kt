/*
 * Checks StoragePipeline's erasure coding on random bytes. SegmentShardLoader cuts an in-memory
 * source into segments of 4 data and 2 parity shards. rebuildSegment must restore each segment
 * from any four shards and return null from three. bytesSource wraps a byte array as a FileSource
 * for this and other tests in the package.
 */
package io.talvitia.wallet.data

import io.talvitia.wallet.data.StoragePipeline.SEGMENT_SIZE
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ErasureTest {
    /** Two segments (the second short), 4+2: each rebuilds with two shards gone, and not with three. */
    @Test fun segmentsRebuildWithAsManyShardsGoneAsParityAllows() = runBlocking {
        val bytes = Random(7).nextBytes(SEGMENT_SIZE + 1000)
        val loader = StoragePipeline.SegmentShardLoader(bytesSource(bytes), 4, 2)
        for (seg in 0..1) {
            val start = seg * SEGMENT_SIZE
            // For the second segment remaining is 1000, so the rebuilt bytes must be trimmed to
            // that length rather than padded to SEGMENT_SIZE.
            val remaining = (bytes.size - start).toLong()
            // Null marks a lost shard. Dropping shards 0 and 3 leaves four, which two parity
            // shards must cover.
            val twoGone = loader.shards(seg).mapIndexed { i, s -> s.takeUnless { i == 0 || i == 3 } }
            assertArrayEquals(bytes.copyOfRange(start, minOf(bytes.size, start + SEGMENT_SIZE)),
                StoragePipeline.rebuildSegment(twoGone, 4, 2, SEGMENT_SIZE, remaining))
            assertNull(StoragePipeline.rebuildSegment(twoGone.mapIndexed { i, s -> s.takeUnless { i == 5 } }, 4, 2, SEGMENT_SIZE, remaining))
        }
        loader.close()
    }
}

fun bytesSource(bytes: ByteArray, fileName: String = "file.bin") = object : FileSource {
    override val name = fileName
    override val size = bytes.size.toLong()
    override fun open() = bytes.inputStream()
}
