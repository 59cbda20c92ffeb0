package io.talvitia.wallet.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

/**
 * The display name and byte size its provider gives for a picked [uri]. A name it lacks becomes
 * [fallbackName]; a size it lacks becomes -1 (unknown).
 */
fun queryFileMeta(context: Context, uri: Uri, fallbackName: String): Pair<String, Long> =
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
        ?.use { c ->
            if (!c.moveToFirst()) return@use null
            val name = c.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 }?.let(c::getString)
            val size = c.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 && !c.isNull(it) }?.let(c::getLong)
            (name?.takeIf { it.isNotBlank() } ?: fallbackName) to (size ?: -1L)
        } ?: (fallbackName to -1L)
