package io.talvitia.wallet.data

import io.talvitia.wallet.chain.ChainApi
import io.talvitia.wallet.chain.ChainError
import io.talvitia.wallet.chain.hasEncryption
import java.io.File

/**
 * Download + decrypt a private intent's file into [dir] using the owner
 * signer's recovered data key.
 */
suspend fun downloadPrivateFileToFile(
    api: ChainApi,
    intentId: String,
    owner: String,
    privateKey: String,
    dir: File,
    progress: StoragePipeline.Progress?,
): Pair<String, File> {
    // Fetch the intent first so a plaintext intent is rejected before any key recovery is
    // attempted.
    val intent = api.getIntent(intentId)
    // Only encrypted intents continue; others fail with ChainError code 0.
    if (!intent.hasEncryption()) throw ChainError("intent is not encrypted", 0)
    val dataKey = PrivateStorage.recoverOwnerDataKey(api, intentId, owner, privateKey)
    return PrivateStorage.decryptIntentToFile(api, intent, intentId, dataKey, dir, progress)
}
