/*
 * Writes a decrypted segment, cut to plainLength bytes if longer.
 */
package io.talvitia.wallet.data

import java.io.BufferedOutputStream

internal suspend fun writePlainSegment(
    out: BufferedOutputStream,
    plain: ByteArray,
    plainLength: Int
) {
    out.write(plain, 0, plain.size.coerceAtMost(plainLength))
}
