package io.talvitia.wallet.data

import io.talvitia.wallet.chain.ChainApi
import java.io.File

/**
 * Download + decrypt using a base64 data key supplied by the caller.
 */
suspend fun downloadPrivateFileWithKeyToFile(
    api: ChainApi,
    intentId: String,
    dataKeyBase64: String,
    dir: File,
    progress: StoragePipeline.Progress?,
): Pair<String, File> {
    val intent = api.getIntent(intentId)
    // Unlike the owner path, there is no encryption check; the caller's decoded key goes straight
    // to decryption.
    val dataKey = PrivateStorage.b64d(dataKeyBase64)
    return PrivateStorage.decryptIntentToFile(api, intent, intentId, dataKey, dir, progress)
}
