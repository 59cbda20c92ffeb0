/*
 * Rebuilds ciphertext from erasure shards, targeting plainLength plus 16 bytes.
 */
package io.talvitia.wallet.data

internal suspend fun decodeCiphertext(
    shards: List<ByteArray?>,
    dataShards: Int,
    parityShards: Int,
    plainLength: Int
): ByteArray? {
    return Erasure.decodeShards(shards, dataShards, parityShards, plainLength + 16)
}
