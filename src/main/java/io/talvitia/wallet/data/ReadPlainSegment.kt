package io.talvitia.wallet.data

/**
 * Requires input to be set; otherwise throws NullPointerException.
 */
internal fun StoragePipeline.SegmentShardLoader.readPlainSegment(want: Int): ByteArray = readAtMost(input!!, want)
