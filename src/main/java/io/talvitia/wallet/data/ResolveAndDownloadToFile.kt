/*
 * Looks up an intent and downloads it to a file, taking the private path when the intent has a
 * non-null encryption field and the plain path otherwise.
 */
package io.talvitia.wallet.data

import io.talvitia.wallet.chain.ChainApi
import java.io.File
import kotlinx.serialization.json.JsonNull

suspend fun StoragePipeline.resolveAndDownloadToFile(
        api: ChainApi,
        intentId: String,
        owner: String,
        privateKey: String,
        dir: File,
        progress: StoragePipeline.Progress,
    ): Pair<String, File> {
        // Both paths report through one throttled wrapper.
        val pr = StoragePipeline.ThrottledProgress(progress)
        val o = api.get("/intents/$intentId")
        // A missing key and an explicit JSON null both count as unencrypted.
        return if (o.containsKey("encryption") && o["encryption"] !is JsonNull) {
            PrivateStorage.downloadPrivateFileToFile(api, intentId, owner, privateKey, dir, pr)
        } else {
            downloadIntentToFile(api, o, intentId, dir, pr)
        }
    }
