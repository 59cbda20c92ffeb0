// STAND-IN, not product code: the chain side of the stand-in node (see StubNode.kt): accounts and
// nonces, transfers and their history, the fee market, validators and staking, agent keys and
// multisig wallets, all kept in memory.
package io.talvitia.wallet.stubs.node

import io.talvitia.wallet.crypto.Crypto
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal val ADDRESS = Regex("0x[0-9a-fA-F]{40}")

/** An address, checked and lowercased (the node's key for it). */
internal fun addressOf(v: String, what: String): String = v.also { need(ADDRESS.matches(it)) { "$what is not an address: '$it'" } }.lowercase()
internal fun JsonObject.address(key: String): String = addressOf(s(key), key)

/** How the node writes an address: EIP-55, as the wallet does. */
internal fun shown(a: String): String = if (ADDRESS.matches(a)) Crypto.toChecksumAddress(a) else a

internal class Ledger(val genesis: Genesis) {
    class Account(var balance: Long = 0, var nonce: Long = 0)

    /** An applied transaction; each one is a block of its own, proposed by [proposer]. */
    class Tx(
        val id: String, val type: String, val from: String, val to: String, val amount: Long,
        val fee: Long, val nonce: Long, val height: Long, val time: Long, val proposer: String,
    )

    class AgentKey(
        val id: String, val master: String, val name: String, val pub: String, val permissions: List<String>,
        var dailyLimit: Long, var totalLimit: Long, var expiresAt: Long, val createdAt: Long,
    ) {
        var nonce = 0L
        var revoked = false
        var usedToday = 0L
        var usedDay = 0L
        var usedTotal = 0L
        fun status() = when {
            revoked -> "revoked"
            expiresAt in 1..now() -> "expired"
            else -> "active"
        }
    }

    class Validator(val address: String, val selfStake: Long, val commissionBps: Long, val status: String)
    class Unbonding(val delegator: String, val validator: String, val amount: Long, val maturesAt: Long)
    class MultisigWallet(val address: String, var signers: List<String>, var threshold: Int) {
        var nonce = 0L
    }

    private val accounts = HashMap<String, Account>()
    private val txs = ArrayList<Tx>()
    private val agentKeys = LinkedHashMap<String, AgentKey>()
    private val validators = genesis.validators.map { Validator(it.address.lowercase(), it.selfStake, it.commissionBps, it.status) }
    /** (delegator, validator) to (amount, since). */
    private val delegations = LinkedHashMap<Pair<String, String>, Pair<Long, Long>>()
    private val unbonding = ArrayList<Unbonding>()
    private val multisigs = LinkedHashMap<String, MultisigWallet>()

    init {
        genesis.balances.forEach { (a, units) -> account(a).balance = units }
    }

    fun account(a: String): Account = accounts.getOrPut(a.lowercase()) { Account() }
    private fun peek(a: String): Account = accounts[a.lowercase()] ?: Account()

    /** Who signed a call: the owner's own key, or one of the owner's agent keys. */
    inner class Signer(val address: String, val account: Account, val agent: AgentKey?) {
        /** Checks [amount] against the balance and the agent key's limits, then takes it: call it after every other check. */
        fun spend(amount: Long) {
            need(amount >= 0) { "negative amount" }
            need(amount <= account.balance) { "insufficient balance: ${account.balance} available, $amount needed" }
            agent?.let { k ->
                val today = if (k.usedDay == now() / 86400) k.usedToday else 0
                need(k.dailyLimit <= 0 || today + amount <= k.dailyLimit, 403) { "agent key ${k.id}: daily limit ${k.dailyLimit} reached" }
                need(k.totalLimit <= 0 || k.usedTotal + amount <= k.totalLimit, 403) { "agent key ${k.id}: total limit ${k.totalLimit} reached" }
                k.usedToday = today + amount
                k.usedDay = now() / 86400
                k.usedTotal += amount
            }
            account.balance -= amount
        }

        /** Uses up the signing key's nonce and records the transaction. */
        fun commit(type: String, raw: String, to: String = "", amount: Long = 0, fee: Long = 0): Tx =
            record(type, address, to, amount, fee, if (agent != null) agent.nonce++ else account.nonce++, raw)
    }

    fun checkChain(b: JsonObject) = need(b["chain_id"] == null || b.s("chain_id") == genesis.chainId) { "wrong chain_id '${b.s("chain_id")}'" }

    /** A call signed with [who]'s own key: its chain, signature, public key (where the app sends one) and the account's current nonce. */
    fun signedBy(b: JsonObject, who: String, nonceKey: String = "nonce", publicKey: Boolean = true): Signer {
        checkChain(b)
        // Only the signature's presence is checked here; its bytes are never verified against the
        // body or the sender's key, so any non-empty string passes. A chain node, by contrast,
        // accepts a signed call only when its signature verifies. The public key on the next line
        // is likewise only required to be non-empty and is never matched to the address.
        need(b.s("signature").isNotEmpty()) { "missing signature" }
        need(!publicKey || b.s("public_key").isNotEmpty()) { "missing public_key" }
        val acct = account(who)
        need(b[nonceKey] != null && b.n(nonceKey) == acct.nonce) { "bad $nonceKey '${b.s(nonceKey)}': the account's nonce is ${acct.nonce}" }
        return Signer(who, acct, null)
    }

    /** A call signed by [owner] or, when it names an agent_key_id, by that agent key with its own nonce. */
    fun signer(b: JsonObject, owner: String, permission: String): Signer {
        val keyId = b.s("agent_key_id").ifEmpty { return signedBy(b, owner) }
        checkChain(b)
        // The agent signature and agent public key are only required to be non-empty; neither is
        // verified against the body or the key registered as the agent key's pub, unlike a chain
        // node, which rejects a call whose signature does not verify.
        need(b.s("agent_signature").isNotEmpty() && b.s("agent_public_key").isNotEmpty()) { "missing agent_signature or agent_public_key" }
        val key = agentKey(keyId, owner, permission)
        need(b["agent_nonce"] != null && b.n("agent_nonce") == key.nonce) { "bad agent_nonce '${b.s("agent_nonce")}': the agent key's nonce is ${key.nonce}" }
        return Signer(owner, account(owner), key)
    }

    /** [owner]'s usable agent key [id] that holds [permission]. */
    fun agentKey(id: String, owner: String, permission: String): AgentKey {
        val key = agentKeys[id] ?: refuse(404, "unknown agent key $id")
        need(key.master == owner, 403) { "agent key $id belongs to another master" }
        need(key.status() == "active", 403) { "agent key $id is ${key.status()}" }
        need(permission in key.permissions, 403) { "agent key $id lacks the $permission permission" }
        return key
    }

    fun record(type: String, from: String, to: String, amount: Long, fee: Long, nonce: Long, raw: String): Tx {
        val height = txs.size + 1L
        val set = consensusSet()
        val id = "0x" + Crypto.bytesToHex(Crypto.keccak256("$height:$raw".encodeToByteArray()))
        return Tx(id, type, from, to, amount, fee, nonce, height, now(), if (set.isEmpty()) "" else set[(height % set.size).toInt()].address)
            .also { txs += it }
    }

    /** Pays back unbonding entries that have matured; runs before each request. */
    fun matureUnbonding() {
        unbonding.removeAll { u -> (u.maturesAt <= now()).also { if (it) account(u.delegator).balance += u.amount } }
    }

    private fun delegatedTo(v: String) = delegations.filterKeys { it.second == v }.values.sumOf { it.first }
    private fun consensusSet() = validators.filter { it.status == "active" && it.selfStake + delegatedTo(it.address) > 0 }

    fun status(): JsonObject = obj(
        "chainId" to genesis.chainId, "status" to "running", "height" to txs.size,
        "latest_finalized_height" to txs.size, "pending_transactions" to 0, // every transaction is applied as it arrives
        "consensus_validators" to consensusSet().size,
    )

    fun routes(): List<Route> = listOf(
        get("/accounts/([^/]+)") {
            val a = addressOf(args[0], "address")
            obj("address" to shown(a), "balance" to peek(a).balance, "nonce" to peek(a).nonce,
                "unbonding_balance" to unbonding.filter { it.delegator == a }.sumOf { it.amount })
        },
        get("/accounts/([^/]+)/tokens") {
            val a = addressOf(args[0], "address")
            obj("tokens" to genesis.tokens.mapNotNull { t ->
                t.balances.entries.find { it.key.lowercase() == a }
                    ?.let { obj("symbol" to t.symbol, "name" to t.name, "address" to t.address, "balance" to it.value) }
            })
        },
        get("/accounts/([^/]+)/txs") {
            val a = addressOf(args[0], "address")
            obj("transactions" to txs.asReversed().filter { a == it.from || a == it.to }
                .take(query["limit"]?.toIntOrNull() ?: 100).map(::txJson))
        },
        get("/events") {
            val a = query["address"].orEmpty().lowercase()
            val before = query["before_event_id"]?.toLongOrNull() ?: Long.MAX_VALUE
            val limit = query["limit"]?.toIntOrNull() ?: 50
            val all = txs.asReversed().filter { it.height < before && (a.isEmpty() || a == it.from || a == it.to) &&
                query["type"].let { t -> t.isNullOrEmpty() || t == it.type } }
            val page = all.take(limit)
            obj("events" to page.map {
                obj("event_id" to it.height, "event_type" to it.type, "related_address" to shown(it.from),
                    "counterparty_address" to shown(it.to), "payload" to obj("amount" to it.amount, "fee" to it.fee),
                    "created_at_unix" to it.time, "block_height" to it.height, "transaction_hash" to it.id)
            }, "has_more" to (all.size > limit), "next_cursor" to page.lastOrNull()?.height)
        },
        get("/fee-market") {
            obj("base_fee" to genesis.baseFee, "multipliers" to genesis.feeMultipliers, "base_fee_agf" to agf(genesis.baseFee),
                "min_gas_price_agf" to "0") // the node takes any fee a signed transfer names
        },
        post("/transfer") {
            val from = body.address("from")
            val to = body.address("to")
            val amount = body.n("amount")
            val fee = body.n("fee")
            need(amount > 0 && fee >= 0) { "amount must be positive and fee not negative" }
            val signer = signedBy(body, from)
            signer.spend(Math.addExact(amount, fee))
            account(to).balance += amount
            obj("tx_id" to signer.commit("transfer", raw, to, amount, fee).id)
        },

        get("/agent-keys") {
            val master = q("master").lowercase()
            obj("keys" to agentKeys.values.filter { it.master == master }.map(::keyJson))
        },
        post("/agent-keys") {
            val master = body.address("master")
            val pub = body.required("agent_pub")
            val permissions = body.arr("permissions").map { it.jsonPrimitive.content }
            need(permissions.isNotEmpty()) { "no permissions" }
            val signer = signedBy(body, master, publicKey = false)
            val key = AgentKey("ak-${agentKeys.size + 1}", master, body.s("name"), pub, permissions,
                body.n("daily_limit"), body.n("total_limit"), body.n("expires_at"), now())
            agentKeys[key.id] = key
            signer.commit("register_agent_key", raw)
            obj("key" to keyJson(key))
        },
        post("/agent-keys/revoke") { ownKey("revoke_agent_key") { revoked = true } },
        post("/agent-keys/topup") { body.n("total_limit").let { limit -> ownKey("topup_agent_key") { totalLimit = limit } } },
        post("/agent-keys/extend") {
            val at = body.n("expires_at")
            need(at > now()) { "expires_at must lie ahead" }
            ownKey("extend_agent_key") { expiresAt = at }
        },

        get("/validators") {
            val set = consensusSet()
            obj("validators" to validators.map { v ->
                val delegated = delegatedTo(v.address)
                obj("owner_address" to shown(v.address), "status" to v.status, "stake" to v.selfStake + delegated,
                    "self_stake" to v.selfStake, "delegated_stake" to delegated, "commission_rate_bps" to v.commissionBps,
                    "availability_score_bps" to if (v in set) 10_000 else 0, // the stand-in's consensus set misses no block
                    "produced_blocks" to txs.count { it.proposer == v.address }, "consensus" to (v in set))
            })
        },
        // Both readings the app has: the staking page's {validator, amount, since_unix} and the
        // chain status page's {delegation.validator_address, balance.amount (agf)}.
        get("/validators/delegations") {
            val d = q("delegator").lowercase()
            obj("delegations" to delegations.filterKeys { it.first == d }.map { (k, v) ->
                obj("validator" to shown(k.second), "amount" to v.first, "since_unix" to v.second,
                    "delegation" to obj("delegator_address" to shown(d), "validator_address" to shown(k.second)),
                    "balance" to obj("amount" to agf(v.first)))
            })
        },
        get("/validators/unbonding") {
            val d = q("delegator").lowercase()
            obj("entries" to unbonding.filter { it.delegator == d }
                .map { obj("validator" to shown(it.validator), "amount" to it.amount, "matures_at_unix" to it.maturesAt) })
        },
        post("/validators/delegate") {
            val (delegator, v, amount) = stake(body)
            need(v.status == "active") { "validator ${shown(v.address)} is ${v.status}" }
            val signer = signedBy(body, delegator)
            signer.spend(amount)
            val (had, since) = delegations[delegator to v.address] ?: (0L to now())
            delegations[delegator to v.address] = had + amount to since
            signer.commit("delegate_stake", raw, v.address, amount)
            obj("delegated_stake" to had + amount)
        },
        post("/validators/undelegate") {
            val (delegator, v, amount) = stake(body)
            val (had, since) = delegations[delegator to v.address] ?: refuse(404, "no delegation to ${shown(v.address)}")
            need(amount <= had) { "only $had delegated to ${shown(v.address)}" }
            val signer = signedBy(body, delegator)
            if (amount == had) delegations.remove(delegator to v.address) else delegations[delegator to v.address] = had - amount to since
            unbonding += Unbonding(delegator, v.address, amount, now() + UNBONDING_SECONDS)
            signer.commit("undelegate_stake", raw, v.address, amount)
            obj("delegated_stake" to had - amount)
        },
        get("/consensus") {
            val set = consensusSet()
            val power = set.sumOf { it.selfStake + delegatedTo(it.address) }
            obj("height" to txs.size + 1, "round" to 0, "phase" to "propose",
                "proposer" to set.getOrNull(((txs.size + 1) % set.size.coerceAtLeast(1)))?.let { shown(it.address) },
                "voting_power" to power, "total_power" to power) // every consensus validator votes
        },
        // One node that applies each transaction as it arrives: no pool, no peers, no upgrade planned.
        get("/mempool") { obj("pending" to emptyList<Any>()) },
        get("/peers") { obj("peer_count" to 0, "peers" to emptyList<Any>()) },
        get("/upgrade") { obj() },

        post("/multisig") {
            checkChain(body)
            // Creating a multisig wallet needs only a non-empty signature; it is never verified,
            // and no nonce is checked or spent for it. A chain node accepts a signed call only
            // when its signature verifies.
            need(body.s("signature").isNotEmpty()) { "missing signature" }
            val threshold = body.n("threshold").toInt()
            val signers = signerSet(body.arr("signers").map { addressOf(it.jsonPrimitive.content, "signer") }, threshold)
            val address = multisigAddress(signers, threshold, body.n("salt"))
            need(address !in multisigs, 409) { "multisig ${shown(address)} exists" }
            val wallet = MultisigWallet(address, signers, threshold)
            multisigs[address] = wallet
            obj("address" to shown(address), "wallet" to walletJson(wallet))
        },
        get("/multisig") {
            val signer = q("signer").lowercase()
            obj("wallets" to multisigs.values.filter { signer in it.signers }
                .map { obj("wallet" to walletJson(it), "balance" to peek(it.address).balance) })
        },
        get("/multisig/([^/]+)") {
            val w = multisigs[args[0].lowercase()] ?: refuse(404, "unknown multisig ${args[0]}")
            obj("wallet" to walletJson(w), "balance" to peek(w.address).balance)
        },
        post("/multisig/exec") { execMultisig(body, raw) },
    )

    private fun Call.ownKey(type: String, change: AgentKey.() -> Unit): JsonObject {
        val master = body.address("master")
        val key = agentKeys[body.required("key_id")] ?: refuse(404, "unknown agent key ${body.s("key_id")}")
        need(key.master == master, 403) { "agent key ${key.id} belongs to another master" }
        need(!key.revoked, 409) { "agent key ${key.id} is revoked" }
        val signer = signedBy(body, master, publicKey = false)
        key.change()
        signer.commit(type, raw)
        return obj("key" to keyJson(key))
    }

    private fun stake(b: JsonObject): Triple<String, Validator, Long> {
        val amount = b.n("amount")
        need(amount > 0) { "amount must be positive" }
        val validator = b.address("validator")
        val v = validators.find { it.address == validator } ?: refuse(404, "unknown validator ${shown(validator)}")
        return Triple(b.address("delegator"), v, amount)
    }

    /** A wallet's signers, sorted as the app sorts them, checked with its threshold. */
    private fun signerSet(signers: List<String>, threshold: Int): List<String> {
        need(signers.size in 2..16 && signers.toSet().size == signers.size) { "2 to 16 distinct signers needed" }
        need(threshold in 2..signers.size) { "threshold must be 2 to ${signers.size}" }
        return signers.sorted()
    }

    /** keccak256(0x01 | signers | threshold byte | salt as uint64)[12:], as the app derives it. */
    private fun multisigAddress(signers: List<String>, threshold: Int, salt: Long): String {
        val buf = ByteArrayOutputStream()
        buf.write(1)
        signers.forEach { buf.write(Crypto.hexToBytes(it)) }
        buf.write(threshold)
        buf.write(ByteBuffer.allocate(8).putLong(salt).array())
        return "0x" + Crypto.bytesToHex(Crypto.keccak256(buf.toByteArray()).copyOfRange(12, 32))
    }

    private fun execMultisig(b: JsonObject, raw: String): JsonObject {
        checkChain(b)
        val w = multisigs[b.address("wallet")] ?: refuse(404, "unknown multisig ${b.s("wallet")}")
        val signed = b.arr("signatures").map { it.jsonObject }
        // Each co-signature is only required to be non-empty and to name one of the wallet's
        // signers; none is verified against the payload or the signer's key. A chain node would
        // count only signatures that verify toward the threshold.
        need(signed.all { it.s("signature").isNotEmpty() }) { "a signature is empty" }
        val by = signed.map { it.address("signer") }.toSet()
        need(by.all { it in w.signers }, 403) { "a signer is not one of the wallet's signers" }
        need(by.size >= w.threshold, 403) { "${by.size} of the ${w.threshold} signatures needed" }
        need(b["nonce"] != null && b.n("nonce") == w.nonce) { "bad nonce '${b.s("nonce")}': the wallet's nonce is ${w.nonce}" }
        val fee = b.n("fee")
        need(fee >= 0) { "negative fee" }
        val p = b.o("payload") ?: refuse(400, "missing payload")
        val op = b.required("operation")
        val transfers = when (op) {
            "transfer" -> listOf(p)
            "batch_transfer" -> p.arr("transfers").map { it.jsonObject }
            "update_threshold", "update_signers" -> emptyList()
            else -> refuse(400, "unknown operation $op")
        }.map { it.address("to") to it.n("amount") }
        need(transfers.all { it.second > 0 }) { "amounts must be positive" }
        val threshold = if (op.startsWith("update_")) p.n("new_threshold").toInt() else w.threshold
        val signers = signerSet(if (op != "update_signers") w.signers
            else p.arr("new_signers").map { addressOf(it.jsonPrimitive.content, "signer") }, threshold)
        val total = transfers.fold(fee) { sum, t -> Math.addExact(sum, t.second) }
        val acct = account(w.address)
        need(total <= acct.balance) { "insufficient balance: ${acct.balance} available, $total needed" }
        acct.balance -= total
        transfers.forEach { (to, amount) -> account(to).balance += amount }
        w.signers = signers
        w.threshold = threshold
        val nonce = w.nonce++
        transfers.ifEmpty { listOf("" to 0L) }.forEachIndexed { i, (to, amount) ->
            record(if (to.isEmpty()) "multisig_$op" else "transfer", w.address, to, amount, if (i == 0) fee else 0, nonce, "$raw#$i")
        }
        return obj("wallet" to walletJson(w), "balance" to acct.balance)
    }

    private fun txJson(t: Tx) = obj(
        "tx_id" to t.id, "type" to t.type, "from" to shown(t.from), "to" to shown(t.to).ifEmpty { null },
        "payload" to obj("to" to shown(t.to).ifEmpty { null }, "amount" to t.amount),
        "block_height" to t.height, "created_at_unix" to t.time, "nonce" to t.nonce, "fee" to t.fee,
    )

    private fun keyJson(k: AgentKey) = obj(
        "key_id" to k.id, "master" to shown(k.master), "name" to k.name, "agent_pub" to k.pub, "permissions" to k.permissions,
        "status" to k.status(), "revoked" to k.revoked, "expires_at" to k.expiresAt, "nonce" to k.nonce,
        "daily_limit" to k.dailyLimit, "total_limit" to k.totalLimit,
        "used_today" to if (k.usedDay == now() / 86400) k.usedToday else 0, "used_total" to k.usedTotal, "created_at" to k.createdAt,
    )

    private fun walletJson(w: MultisigWallet) =
        obj("address" to shown(w.address), "threshold" to w.threshold, "nonce" to w.nonce, "signers" to w.signers.map(::shown))

    /** Base units as the agf decimal string the chain status page reads (10^10 agf a unit). */
    private fun agf(units: Long) = BigInteger.valueOf(units).multiply(BigInteger.TEN.pow(10)).toString()

    companion object {
        const val UNBONDING_SECONDS = 7 * 24 * 3600L
    }
}
