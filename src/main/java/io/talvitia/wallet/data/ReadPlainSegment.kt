package io.talvitia.wallet.data

import java.io.InputStream

/**
 * Requires input to be set; otherwise throws NullPointerException.
 */
internal fun StoragePipeline.SegmentShardLoader.readPlainSegment(want: Int): ByteArray = readAtMost(input!!, want)

/** Reads [want] bytes from [input], fewer only where the stream ends first. */
internal fun readAtMost(input: InputStream, want: Int): ByteArray {
    val buf = ByteArray(want)
    var n = 0
    while (n < want) {
        val r = input.read(buf, n, want - n)
        if (r < 0) break
        n += r
    }
    return if (n == want) buf else buf.copyOf(n)
}
