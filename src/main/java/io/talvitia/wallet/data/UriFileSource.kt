package io.talvitia.wallet.data

import android.content.Context
import android.net.Uri
import io.talvitia.wallet.chain.ChainError
import java.io.InputStream

/** Adapts an Android content [Uri] (SAF) to the core [FileSource] contract. */
public class UriFileSource(
    private val context: Context,
    private val uri: Uri,
    public override val name: String,
    public override val size: Long,
) : FileSource {
    /**
     * Each call opens a new stream. A null from the resolver becomes a ChainError rather than a
     * null return.
     */
    override fun open(): InputStream = context.contentResolver.openInputStream(uri)
        ?: throw ChainError("无法读取所选文件", 0)
}
