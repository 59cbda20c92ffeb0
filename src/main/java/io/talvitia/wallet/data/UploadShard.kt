/*
 * Builds one shard's upload request from the planned file's roots and hashes, posts it, and
 * returns the miner's reply with miner_endpoint set to the endpoint given.
 */
package io.talvitia.wallet.data

import io.talvitia.wallet.chain.ChainApi
import io.talvitia.wallet.crypto.GoJson

// Posts one shard as JSON to the miner's /upload endpoint; the reply is tagged with that endpoint.
internal suspend fun uploadShard(
    api: ChainApi, endpoint: String, intentId: String, user: String,
    fileRoot: String, seg: Int, segmentRoots: List<String>, index: Int, hashes: List<String>,
    assignmentIndex: StoragePipeline.AssignmentIndex, shard: ByteArray, policyDigest: String,
): Map<String, Any?> {
    // Trailing slashes are trimmed so the URL never contains "//upload".
    val base = endpoint.trimEnd('/')
    val url = base + "/upload"
    val body = GoJson.obj { o ->
        o["intent_id"] = intentId; o["user"] = user; o["file_root"] = fileRoot
        // seg must index segmentRoots and index must index hashes, otherwise this throws before
        // any request is sent.
        o["segment_id"] = seg; o["segment_root"] = segmentRoots[seg]
        o["shard_index"] = index; o["shard_id"] = "$intentId:$seg:$index"
        o["shard_hash"] = hashes[index]; o["shard_cid"] = assignmentIndex.shardCid(seg, index)
        o["shard_size"] = shard.size.toLong(); o["policy_hash"] = policyDigest
        o["data_base64"] = Erasure.bytesToB64(shard)
    }
    // The reply is copied into a mutable map so miner_endpoint can be added, and any reply key of
    // that name is overwritten.
    val reply = api.postRaw(url, GoJson.marshal(body)).toMutableMap()
    reply["miner_endpoint"] = endpoint
    return reply
}
