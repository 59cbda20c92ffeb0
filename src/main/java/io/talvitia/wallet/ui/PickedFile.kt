package io.talvitia.wallet.ui

import android.net.Uri

/** 一个由系统选择器返回的普通文件（带显示名与字节数）。 */
internal data class PickedFile(val uri: Uri, val name: String, val size: Long)
