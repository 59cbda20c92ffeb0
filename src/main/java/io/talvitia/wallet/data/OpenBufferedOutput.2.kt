package io.talvitia.wallet.data

import java.io.BufferedOutputStream
import java.io.File

/**
 * Creates or truncates the file, with an 8192-byte buffer; the caller closes it.
 */
internal fun StoragePipeline.openBufferedOutput(file: File): BufferedOutputStream =
        file.outputStream().buffered(8192)
