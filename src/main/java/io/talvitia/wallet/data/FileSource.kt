package io.talvitia.wallet.data

import java.io.InputStream

/**
 * A file staged for upload: its name, size and a way to open its bytes.
 */
interface FileSource {
    val name: String
    /**
     * It is held as a Long so sizes beyond the Int range fit.
     */
    val size: Long
    fun open(): InputStream
}
