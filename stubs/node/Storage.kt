// STAND-IN, not product code: the storage side of the stand-in node (see StubNode.kt): fee quotes,
// storage intents and their shards, the one storage miner (which keeps shard bytes in memory and
// serves them back by hash under {baseUrl}/miner), deals, key envelopes and shares, collections.
package io.talvitia.wallet.stubs.node

import io.talvitia.wallet.crypto.Crypto
import java.util.Base64
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class Storage(private val ledger: Ledger, private val minerUrl: () -> String) {
    /** A storage intent: "pending" until broadcast (unsigned create), "open" for uploads, then "finalized" or "terminated". */
    class Intent(
        val id: String, val user: String, val manifest: JsonObject, val d: Int, val p: Int,
        val shardHashes: List<List<String>>, val price: Long, val duration: Long,
    ) {
        var status = "pending"
        var created = now()
        var expires = 0L
        var lockedFee = 0L
        var paidFee = 0L
        var fund = 0L
        var dealId = ""
        var access = ""
        val pools = ArrayList<JsonElement>(manifest.arr("repair_pools"))
        val committed = LinkedHashSet<Pair<Int, Int>>()
        val fileSize: Long get() = manifest.n("file_size")
    }

    class Share(val id: String, val intentId: String, val owner: String, val mode: String, val recipient: String, val expiresAt: Long) {
        var revoked = false
    }

    class Envelope(val intentId: String, val shareId: String, val recipient: String, val json: JsonObject)

    class Collection(val id: String, val owner: String, val name: String, val description: String, val created: Long) {
        val records = ArrayList<JsonObject>()
    }

    private val intents = LinkedHashMap<String, Intent>()
    /** The miner's disk: shard bytes by their sha256 hex. */
    private val shards = HashMap<String, ByteArray>()
    private var served = 0L
    private var missed = 0L
    private var deals = 0
    private val deleteTasks = ArrayList<JsonObject>()
    private val shares = LinkedHashMap<String, Share>()
    private val envelopes = ArrayList<Envelope>()
    private val collections = LinkedHashMap<String, Collection>()

    /** Base fee plus [Genesis.storagePrice] per MiB of erasure-coded bytes per (started) day. */
    private fun quote(fileSize: Long, d: Int, p: Int, duration: Long): Long {
        need(d > 0 && p >= 0 && fileSize >= 0 && duration >= 0) { "bad shape: $fileSize bytes, $d+$p shards, $duration s" }
        val coded = Math.multiplyExact(fileSize, (d + p).toLong()) / d
        val mibDays = Math.multiplyExact(coded, (duration + 86_399) / 86_400)
        return Math.addExact(ledger.genesis.baseFee, Math.multiplyExact(mibDays, ledger.genesis.storagePrice) / MIB)
    }

    private fun intent(id: String) = intents[id] ?: refuse(404, "unknown intent $id")

    /** The intent the call names, checked against the call's "user". */
    private fun Call.owned(id: String = body.required("intent_id")): Intent =
        intent(id).also { need(it.user == body.address("user"), 403) { "intent ${it.id} belongs to another user" } }

    /** An owner-signed deal change on an intent in one of [states]. */
    private fun Call.deal(vararg states: String, id: String = body.required("intent_id")): Pair<Intent, Ledger.Signer> {
        val i = owned(id)
        need(i.status in states, 409) { "intent ${i.id} is ${i.status}" }
        return i to ledger.signedBy(body, i.user)
    }

    private fun open(i: Intent, signer: Ledger.Signer, raw: String) {
        signer.spend(i.price)
        i.lockedFee = i.price
        i.status = "open"
        i.created = now()
        i.expires = i.created + i.duration
        signer.commit("create_intent", raw, amount = i.price)
    }

    private fun held(i: Intent) = i.committed.filter { (s, x) -> i.shardHashes[s][x] in shards }
    private fun committedSegments(i: Intent) = i.shardHashes.indices.count { s -> i.committed.count { it.first == s } >= i.d }
    private fun health(i: Intent): String {
        val held = held(i)
        return when {
            held.size == i.shardHashes.size * (i.d + i.p) -> "healthy"
            i.shardHashes.indices.all { s -> held.count { it.first == s } >= i.d } -> "degraded"
            else -> "unavailable"
        }
    }

    private fun intentJson(i: Intent) = JsonObject(i.manifest + obj(
        "intent_id" to i.id, "user" to shown(i.user), "status" to i.status,
        "storage_status" to when (i.status) { "pending" -> "pending"; "terminated" -> "deleted"; else -> health(i) },
        "committed_segments" to committedSegments(i),
        "uploaded_size" to held(i).sumOf { (s, x) -> shards.getValue(i.shardHashes[s][x]).size.toLong() },
        "created_at_unix" to i.created, "expires_at_unix" to i.expires, "locked_fee" to i.lockedFee,
        "paid_fee" to i.paidFee, "permanent_fund_balance" to i.fund, "deal_id" to i.dealId.ifEmpty { null },
        "access_status" to i.access.ifEmpty { null }, "repair_pools" to i.pools,
    ))

    private fun minerJson() = obj(
        "miner_address" to shown(MINER), "endpoint" to minerUrl(), "status" to "active", "capacity_bytes" to CAPACITY,
        "used_bytes" to shards.values.sumOf { it.size.toLong() }, "proof_success" to served, "proof_failure" to missed,
        "rewards" to intents.values.sumOf { it.paidFee },
    )

    fun status(): JsonObject {
        val live = intents.values.filter { it.status == "open" || it.status == "finalized" }
        return obj(
            "miners" to 1, "active_miners" to 1, "capacity_bytes" to CAPACITY, "used_bytes" to shards.values.sumOf { it.size.toLong() },
            "reserved_bytes" to live.filter { it.status == "open" }.sumOf { it.fileSize * (it.d + it.p) / it.d },
            "intents" to intents.size, "finalized_intents" to intents.values.count { it.status == "finalized" },
            "total_data_bytes" to live.filter { it.status == "finalized" }.sumOf { it.fileSize },
            "storage_pool_remaining" to live.sumOf { it.lockedFee + it.fund },
        )
    }

    fun routes(): List<Route> = listOf(
        get("/miners") { obj("miners" to listOf(minerJson()), "count" to 1) },
        post("/storage/quote") {
            val e = body.o("erasure") ?: refuse(400, "missing erasure")
            obj("required_fee" to quote(body.n("file_size"), e.n("data_shards").toInt(), e.n("parity_shards").toInt(),
                body.o("policy")?.n("duration") ?: 0))
        },
        // Signed (it names a locked_fee): the intent opens at once and that fee is taken.
        // Unsigned (a max_fee instead): it waits for /intents/broadcast.
        post("/intents") { createIntent() },
        post("/intents/broadcast") {
            val i = intent(body.o("intent_payload")?.s("intent_id").orEmpty())
            need(i.status == "pending", 409) { "intent ${i.id} is ${i.status}" }
            need(body.s("signature").isNotEmpty()) { "missing signature" }
            val keyId = body.s("agent_key_id")
            need(keyId.isEmpty() || body.s("agent_public_key").isNotEmpty()) { "missing agent_public_key" }
            val agent = if (keyId.isEmpty()) null else ledger.agentKey(keyId, i.user, "create_intent")
            open(i, ledger.Signer(i.user, ledger.account(i.user), agent), raw)
            obj("intent_id" to i.id, "status" to i.status)
        },
        post("/intents/([^/]+)/repair-pools") {
            val i = intent(args[0])
            need(i.status == "pending" || i.status == "open", 409) { "intent ${i.id} is ${i.status}" }
            i.pools += body
            obj("intent_id" to i.id, "pool_id" to body.n("pool_id"))
        },
        post("/miner/upload") {
            val i = intent(body.required("intent_id"))
            need(i.status == "open", 409) { "intent ${i.id} is ${i.status}" }
            val seg = body.n("segment_id").toInt()
            val idx = body.n("shard_index").toInt()
            val planned = planned(i, seg, idx)
            need(body["data_base64"] != null) { "missing data_base64" }
            val data = Base64.getDecoder().decode(body.s("data_base64"))
            need(hex(body.s("shard_hash")) == planned) { "shard_hash is not the planned hash of shard $seg/$idx" }
            need(Crypto.sha256Hex(data) == planned) { "data does not hash to shard_hash" }
            need(planned in shards || shards.values.sumOf { it.size.toLong() } + data.size <= CAPACITY, 507) { "miner is full" }
            shards[planned] = data
            obj("version" to 1, "miner_address" to shown(MINER), "intent_id" to i.id, "segment_id" to seg, "shard_index" to idx,
                "shard_id" to body.s("shard_id").ifEmpty { "${i.id}:$seg:$idx" }, "shard_hash" to planned,
                "shard_size" to data.size, "expires_at_unix" to i.expires)
        },
        get("/miner/shards/(?:0x)?([0-9a-fA-F]{64})\\.bin") {
            shards[args[0].lowercase()]?.also { served++ } ?: run { missed++; refuse(404, "shard ${args[0]} is not stored here") }
        },
        post("/batch-commits") {
            val i = owned()
            need(i.status == "open", 409) { "intent ${i.id} is ${i.status}" }
            val receipts = body.arr("receipts").map { it.jsonObject }
            need(receipts.isNotEmpty()) { "no receipts" }
            val keys = receipts.map { r ->
                val seg = r.n("segment_id").toInt()
                val idx = r.n("shard_index").toInt()
                val planned = planned(i, seg, idx)
                need(hex(r.s("commitment_hash").ifEmpty { r.s("shard_hash") }) == planned) { "the receipt for shard $seg/$idx commits another hash" }
                need(planned in shards) { "shard $seg/$idx is not stored on the miner" }
                seg to idx
            }
            val signer = ledger.signer(body, i.user, "batch_commit")
            i.committed += keys
            signer.commit("batch_commit", raw)
            obj("intent_id" to i.id, "receipts" to keys.size, "committed_segments" to committedSegments(i))
        },
        post("/finalize") {
            val i = owned()
            need(i.status == "open", 409) { "intent ${i.id} is ${i.status}" }
            body.required("manifest_root")
            val short = i.shardHashes.indices.firstOrNull { s -> i.committed.count { it.first == s } < i.d }
            need(short == null) { "segment $short has fewer than ${i.d} committed shards" }
            val signer = ledger.signer(body, i.user, "finalize")
            i.status = "finalized"
            i.dealId = "deal-${++deals}"
            signer.commit("finalize", raw)
            obj("intent_id" to i.id, "deal_id" to i.dealId, "status" to i.status)
        },
        get("/user-intents") {
            val user = q("user").lowercase()
            obj("intents" to intents.values.filter { it.user == user }.reversed().map(::intentJson))
        },
        get("/intents/delete-tasks") {
            obj("tasks" to deleteTasks.filter { query["intent"].isNullOrEmpty() || it.s("intent_id") == query["intent"] })
        },
        get("/intents/([^/]+)") { intentJson(intent(args[0])) },
        get("/intents/([^/]+)/health") {
            val i = intent(args[0])
            val total = i.shardHashes.size * (i.d + i.p)
            val available = held(i).size
            obj("intent_id" to i.id, "available_shards" to available, "total_shards" to total, "missing_shards" to total - available,
                "min_required_shards" to i.shardHashes.size * i.d, "status" to health(i))
        },
        get("/intents/([^/]+)/shards") {
            val i = intent(args[0])
            obj("intent_id" to i.id, "shards" to i.shardHashes.flatMapIndexed { seg, hashes ->
                hashes.mapIndexed { idx, h ->
                    obj("segment_id" to seg, "shard_index" to idx, "shard_hash" to h, "endpoint" to minerUrl(),
                        "miner_address" to shown(MINER), "committed" to ((seg to idx) in i.committed))
                }
            })
        },
        post("/intents/([^/]+)/renew") {
            val (i, signer) = deal("open", "finalized", id = args[0])
            val duration = body.n("duration")
            need(duration > 0) { "duration must be positive" }
            val fee = quote(i.fileSize, i.d, i.p, duration)
            signer.spend(fee)
            i.lockedFee += fee
            i.expires = maxOf(i.expires, now()) + duration
            signer.commit("renew_deal", raw, amount = fee)
            obj("intent_id" to i.id, "expires_at_unix" to i.expires, "new_locked_fee" to fee, "locked_fee" to i.lockedFee)
        },
        // The miner is paid for the time already stored; the rest of the locked fee and the
        // permanent fund go back, and the miner drops shards no other live intent holds.
        post("/intents/terminate") {
            val (i, signer) = deal("pending", "open", "finalized")
            val span = (i.expires - i.created).coerceAtLeast(1)
            val paid = (i.lockedFee.toDouble() * (now() - i.created).coerceIn(0, span) / span).toLong()
            val refund = i.lockedFee - paid + i.fund
            i.paidFee += paid
            i.lockedFee = 0
            i.fund = 0
            i.status = "terminated"
            signer.account.balance += refund
            val live = intents.values.filter { it.status != "terminated" }.flatMap { it.shardHashes.flatten() }.toSet()
            val tasks = i.shardHashes.flatten().distinct().filter { it in shards && it !in live }.map { h ->
                shards.remove(h)
                obj("task_id" to "task-${deleteTasks.size + 1}", "intent_id" to i.id, "shard_hash" to h,
                    "miner_address" to shown(MINER), "status" to "completed").also { deleteTasks += it }
            }
            signer.commit("terminate_deal", raw, amount = refund)
            obj("intent_id" to i.id, "refunded_fee" to refund, "delete_tasks" to tasks)
        },
        post("/intents/access") {
            val (i, signer) = deal("open", "finalized")
            i.access = body.required("access_status")
            signer.commit("set_access_policy", raw)
            obj("intent_id" to i.id, "access_status" to i.access)
        },
        post("/intents/permanent-fund") {
            val (i, signer) = deal("open", "finalized")
            val amount = body.n("amount")
            need(amount > 0) { "amount must be positive" }
            signer.spend(amount)
            i.fund += amount
            signer.commit("permanent_fund_topup", raw, amount = amount)
            obj("intent_id" to i.id, "permanent_fund_balance" to i.fund)
        },

        post("/key-envelopes") {
            val i = intent(body.required("intent_id"))
            val owner = body.address("owner")
            need(owner == i.user, 403) { "only the intent's owner adds its key envelopes" }
            val recipient = body.required("recipient")
            val signer = ledger.signedBy(body, owner, "account_nonce")
            val envelope = envelope(i, "", recipient, body.required("recipient_type"))
            signer.commit("create_key_envelope", raw)
            obj("envelope" to envelope)
        },
        get("/key-envelopes") {
            val id = q("intent_id")
            val recipient = query["recipient"].orEmpty()
            obj("envelopes" to envelopes.filter { it.intentId == id && it.shareId.isEmpty() && (recipient.isEmpty() || it.recipient.equals(recipient, true)) }
                .map { it.json })
        },
        post("/shares/passcode") { share("passcode", "passcode", body.s("mode").ifEmpty { "passcode" }) },
        post("/shares/address") { share(body.address("recipient"), "address", "address") },
        // By share_id (opening a share: its envelopes while it is neither revoked nor expired) or by owner (listing).
        get("/shares") {
            val id = query["share_id"].orEmpty()
            val owner = query["owner"].orEmpty().lowercase()
            need(id.isNotEmpty() || owner.isNotEmpty()) { "share_id or owner needed" }
            val found = shares.values.filter { (id.isEmpty() || it.id == id) && (owner.isEmpty() || it.owner == owner) }
            val usable = found.filter { !it.revoked && (it.expiresAt == 0L || it.expiresAt > now()) }.map { it.id }.toSet()
            obj("shares" to found.map(::shareJson), "envelopes" to envelopes.filter { it.shareId in usable }.map { it.json })
        },
        post("/shares/revoke") {
            val share = shares[body.required("share_id")] ?: refuse(404, "unknown share ${body.s("share_id")}")
            need(share.owner == body.address("owner"), 403) { "share ${share.id} belongs to another owner" }
            need(!share.revoked, 409) { "share ${share.id} is already revoked" }
            val signer = ledger.signedBy(body, share.owner, "account_nonce")
            share.revoked = true
            signer.commit("revoke_share", raw)
            obj("share" to shareJson(share))
        },

        post("/collections") {
            val user = body.address("user")
            val name = body.required("name")
            val signer = ledger.signedBy(body, user)
            val c = Collection("col-${collections.size + 1}", user, name, body.s("description"), now())
            collections[c.id] = c
            signer.commit("create_collection", raw)
            obj("collection" to collectionJson(c))
        },
        get("/user-collections") {
            val user = q("user").lowercase()
            obj("collections" to collections.values.filter { it.owner == user }.map(::collectionJson))
        },
        post("/records") {
            val c = collections[body.required("collection_id")] ?: refuse(404, "unknown collection ${body.s("collection_id")}")
            need(c.owner == body.address("user"), 403) { "collection ${c.id} belongs to another user" }
            val i = intent(body.required("intent_id"))
            val signer = ledger.signedBy(body, c.owner)
            val record = obj("record_id" to "rec-${collections.values.sumOf { it.records.size } + 1}", "collection_id" to c.id,
                "intent_id" to i.id, "kind" to body.s("kind").ifEmpty { null }, "key" to body.s("key").ifEmpty { null },
                "created_at_unix" to now())
            c.records += record
            signer.commit("append_record", raw)
            obj("record" to record)
        },
        get("/collections/([^/]+)/records") {
            val c = collections[args[0]] ?: refuse(404, "unknown collection ${args[0]}")
            obj("collection_id" to c.id, "records" to c.records)
        },
    )

    private fun Call.createIntent(): JsonObject {
        val user = body.address("user")
        val e = body.o("erasure") ?: refuse(400, "missing erasure")
        val d = e.n("data_shards").toInt()
        val p = e.n("parity_shards").toInt()
        val segments = body.arr("segments").map { s -> s.jsonObject.arr("shard_hashes").map { hex(it.jsonPrimitive.content) } }
        need(segments.isNotEmpty() && segments.all { it.size == d + p }) { "each segment needs ${d + p} shard hashes" }
        need(body.arr("segment_roots").size == segments.size && body.s("file_root").isNotEmpty()) { "segment_roots and file_root must match the segments" }
        val duration = body.o("policy")?.n("duration") ?: 0
        need(duration > 0) { "policy.duration must be positive" }
        need(body["deadline_unix"] == null || body.n("deadline_unix") >= now()) { "deadline_unix has passed" }
        val signed = body["locked_fee"] != null
        val fee = body.n(if (signed) "locked_fee" else "max_fee")
        val required = quote(body.n("file_size"), d, p, duration)
        need(fee >= required) { "fee $fee is below the storage quote $required" }
        val i = Intent("intent-${intents.size + 1}", user, JsonObject(body.filterKeys { it in MANIFEST }), d, p, segments, fee, duration)
        if (signed) open(i, ledger.signer(body, user, "create_intent"), raw)
        intents[i.id] = i
        val assignments = segments.indices.flatMap { seg ->
            (0 until d + p).map { idx ->
                obj("segment_id" to seg, "shard_index" to idx, "endpoint" to minerUrl(), "miner_address" to shown(MINER), "shard_cid" to segments[seg][idx])
            }
        }
        // The signed upload reads "assignments", the create-and-broadcast one "shard_assignments".
        return JsonObject(intentJson(i) + obj("assignments" to assignments, "shard_assignments" to assignments))
    }

    private fun planned(i: Intent, seg: Int, idx: Int): String =
        i.shardHashes.getOrNull(seg)?.getOrNull(idx) ?: refuse(400, "intent ${i.id} has no shard $seg/$idx")

    private fun Call.envelope(i: Intent, shareId: String, recipient: String, type: String): JsonObject {
        body.required("algorithm")
        body.required("encrypted_data_key")
        val json = obj(
            "envelope_id" to "env-${envelopes.size + 1}", "intent_id" to i.id, "share_id" to shareId.ifEmpty { null },
            "owner" to shown(i.user), "recipient" to shown(recipient), "recipient_type" to type,
            "algorithm" to body.s("algorithm"), "encrypted_data_key" to body.s("encrypted_data_key"),
            "data_key_hash" to body.s("data_key_hash").ifEmpty { null }, "nonce" to body.s("nonce").ifEmpty { null },
            "kdf" to body.o("kdf"), "expires_at_unix" to body.n("expires_at_unix").takeIf { it > 0 },
        )
        envelopes += Envelope(i.id, shareId, recipient, json)
        return json
    }

    private fun Call.share(recipient: String, type: String, mode: String): JsonObject {
        val i = intent(body.required("intent_id"))
        val owner = body.address("owner")
        need(owner == i.user, 403) { "only the intent's owner shares it" }
        need(i.status != "terminated", 409) { "intent ${i.id} is terminated" }
        need(body.o("kdf") != null) { "missing kdf" }
        val signer = ledger.signedBy(body, owner, "account_nonce")
        val share = Share("share-${shares.size + 1}", i.id, owner, mode, recipient, body.n("expires_at_unix"))
        shares[share.id] = share
        envelope(i, share.id, recipient, type)
        signer.commit("create_key_envelope", raw)
        return obj("share" to shareJson(share))
    }

    private fun shareJson(s: Share) = obj(
        "share_id" to s.id, "intent_id" to s.intentId, "owner" to shown(s.owner), "mode" to s.mode,
        "recipient" to shown(s.recipient), "revoked" to s.revoked, "expires_at_unix" to s.expiresAt.takeIf { it > 0 },
    )

    private fun collectionJson(c: Collection) = obj(
        "collection_id" to c.id, "owner" to shown(c.owner), "name" to c.name, "description" to c.description,
        "record_count" to c.records.size, "created_at_unix" to c.created,
    )

    companion object {
        const val MINER = "0x00000000000000000000000000000000000000a1"
        const val CAPACITY = 64L shl 30
        const val MIB = 1L shl 20
        /** The request fields an intent keeps and answers as they were sent. */
        val MANIFEST = setOf("file_name", "file_size", "segment_size", "file_root", "segment_roots", "segments", "erasure", "encryption", "policy")
    }
}

internal fun hex(h: String): String = h.removePrefix("0x").lowercase()
