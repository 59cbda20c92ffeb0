/*
 * Opens a file for writing, replacing any existing content, and wraps the stream in a
 * BufferedOutputStream sized DEFAULT_BUFFER_SIZE.
 */
package io.talvitia.wallet.data

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

internal suspend fun openBufferedOutput(
    file: File
): BufferedOutputStream {
    val stream: OutputStream = FileOutputStream(file)
    return if (stream is BufferedOutputStream) {
        stream
    } else {
        BufferedOutputStream(stream, DEFAULT_BUFFER_SIZE)
    }
}
