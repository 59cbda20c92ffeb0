package io.talvitia.wallet.ui

import java.io.File

/** 经 SAF 由用户选择位置保存文件。 */
interface SafSaver {
    val busy: Boolean
    /**
     * The user picks the destination, so callers never learn where the file lands.
     */
    fun save(fileName: String, file: File)
}
