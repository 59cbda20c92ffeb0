/*
 * Writes the rebuilt segment bytes to the buffered output stream.
 */
package io.talvitia.wallet.data

import java.io.BufferedOutputStream

internal fun StoragePipeline.writeRebuilt(out: BufferedOutputStream, rebuilt: ByteArray) { out.write(rebuilt) }
