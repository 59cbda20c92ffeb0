/*
 * Passes one segment's ciphertext, key, nonce base, hashes and chain unchanged to
 * PrivateStorage.decryptSegment.
 */
package io.talvitia.wallet.data

internal suspend fun decryptPlainSegment(
    ciphertext: ByteArray,
    key: ByteArray,
    nonceBase: ByteArray,
    keyHash: String,
    seg: Int,
    planHash: String,
    segmentChain: ByteArray
): ByteArray {
    return PrivateStorage.decryptSegment(ciphertext, key, nonceBase, keyHash, seg, planHash, segmentChain)
}
