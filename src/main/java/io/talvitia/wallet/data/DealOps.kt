package io.talvitia.wallet.data

import io.talvitia.wallet.chain.ChainApi
import io.talvitia.wallet.chain.ChainError
import io.talvitia.wallet.chain.longOrZero
import io.talvitia.wallet.chain.str
import io.talvitia.wallet.crypto.Crypto
import io.talvitia.wallet.crypto.GoJson
import io.talvitia.wallet.crypto.TxSigner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * Deal lifecycle mutations against the indexer. Every op signs its payload
 * with the user's key, then POSTs it together with `nonce`, `signature` and
 * the sender's `public_key`.
 */
object DealOps {

    // Access status values accepted by setAccessPolicy.
    const val ACCESS_PUBLIC = "public"
    const val ACCESS_RESTRICTED = "restricted"
    const val ACCESS_BLOCKED = "blocked"

    // ── shared chain/auth context ──────────────────────────────────────────

    /** Chain id + the user's on-chain nonce. */
    internal suspend fun authContext(api: ChainApi, user: String): Pair<String, Long> {
        // Prefer the `chainId` spelling and fall back to `chain_id`. If neither is present, the op
        // throws before anything is signed or posted.
        val status = api.getStatus()
        val chainId = (str(status, "chainId") ?: str(status, "chain_id"))
            ?: throw ChainError("chain did not report a chain_id", 0)
        val account = api.getAccount(user)
        // An account with no `nonce` field is signed with nonce 0. The nonce is read fresh on
        // every op and never incremented here, so two ops started concurrently can sign with the
        // same nonce.
        return chainId to longOrZero(account, "nonce")
    }

    /** The sender's public key (hex), derived from the hex private key. */
    private fun publicKeyOf(privateKey: String): String =
        Crypto.publicKeyHex(Crypto.hexToBytes(privateKey))

    // ── deal mutations (renew / terminate / access / topup) ────────────────

    /** Extend a deal by [durationSeconds]. */
    suspend fun renew(
        api: ChainApi, user: String, privateKey: String,
        intentId: String, durationSeconds: Long,
    ): JsonObject = withContext(Dispatchers.Default) {
        // Signing runs on Dispatchers.Default, off the caller's dispatcher. The chain id and nonce
        // put in the body must be the same values passed to the signer.
        val (chainId, nonce) = authContext(api, user)
        val sig = TxSigner.signRenewDeal(chainId, intentId, user, durationSeconds, nonce, privateKey)
        api.post(
            "/intents/$intentId/renew",
            GoJson.marshal(
                GoJson.obj {
                    // Every field the signer received is echoed in the body under these keys.
                    // Changing a value here without changing the signer call makes the body
                    // disagree with the signature.
                    put("chain_id", chainId)
                    put("intent_id", intentId)
                    put("user", user)
                    put("duration", durationSeconds)
                    put("nonce", nonce)
                    put("signature", sig)
                    put("public_key", publicKeyOf(privateKey))
                },
            ),
        )
    }

    /** Terminate a deal; an empty [reason] is left out of the body. */
    suspend fun terminate(
        api: ChainApi, user: String, privateKey: String,
        intentId: String, reason: String = "",
    ): JsonObject = withContext(Dispatchers.Default) {
        val (chainId, nonce) = authContext(api, user)
        val sig = TxSigner.signTerminateDeal(chainId, intentId, user, reason, nonce, privateKey)
        api.post(
            "/intents/terminate",
            GoJson.marshal(
                GoJson.obj {
                    put("chain_id", chainId)
                    put("intent_id", intentId)
                    put("user", user)
                    // The signer is given [reason] even when it is empty, while the body leaves
                    // the `reason` key out in that case.
                    if (reason.isNotEmpty()) put("reason", reason)
                    put("nonce", nonce)
                    put("signature", sig)
                    put("public_key", publicKeyOf(privateKey))
                },
            ),
        )
    }

    /** Set a deal's access status (public|restricted|blocked); an empty
     *  [reasonHash] is left out of the body. */
    suspend fun setAccessPolicy(
        api: ChainApi, user: String, privateKey: String,
        intentId: String, accessStatus: String, reasonHash: String = "",
    ): JsonObject = withContext(Dispatchers.Default) {
        val (chainId, nonce) = authContext(api, user)
        // [accessStatus] is passed through unchecked. The ACCESS_* constants are the accepted
        // values.
        val sig = TxSigner.signSetAccessPolicy(chainId, intentId, user, accessStatus, reasonHash, nonce, privateKey)
        api.post(
            "/intents/access",
            GoJson.marshal(
                GoJson.obj {
                    put("chain_id", chainId)
                    put("intent_id", intentId)
                    put("user", user)
                    put("access_status", accessStatus)
                    // The signer always receives [reasonHash], but an empty hash produces no
                    // `reason_hash` key in the body.
                    if (reasonHash.isNotEmpty()) put("reason_hash", reasonHash)
                    put("nonce", nonce)
                    put("signature", sig)
                    put("public_key", publicKeyOf(privateKey))
                },
            ),
        )
    }

    /** Top up a deal's permanent fund by [amount]. */
    suspend fun topUpPermanentFund(
        api: ChainApi, user: String, privateKey: String,
        intentId: String, amount: Long,
    ): JsonObject = withContext(Dispatchers.Default) {
        val (chainId, nonce) = authContext(api, user)
        val sig = TxSigner.signPermanentFundTopUp(chainId, intentId, user, amount, nonce, privateKey)
        api.post(
            "/intents/permanent-fund",
            GoJson.marshal(
                GoJson.obj {
                    put("chain_id", chainId)
                    put("intent_id", intentId)
                    put("user", user)
                    put("amount", amount)
                    put("nonce", nonce)
                    put("signature", sig)
                    put("public_key", publicKeyOf(privateKey))
                },
            ),
        )
    }

    // ── file removal ───────────────────────────────────────────────────────

    /** Record an intent as settled in the indexer. */
    suspend fun settle(api: ChainApi, user: String, privateKey: String, intentId: String): JsonObject =
        withContext(Dispatchers.Default) {
            val (chainId, nonce) = authContext(api, user)
            val sig = TxSigner.signSettleIntent(chainId, intentId, user, nonce, privateKey)
            api.post(
                "/intents/settle",
                GoJson.marshal(
                    GoJson.obj {
                        put("chain_id", chainId)
                        put("intent_id", intentId)
                        put("user", user)
                        put("nonce", nonce)
                        put("signature", sig)
                        put("public_key", publicKeyOf(privateKey))
                    },
                ),
            )
        }

    // ── re-quote helpers ───────────────────────────────────────────────────

    /**
     * Quote a storage fee for a given shard layout over [fileSize]. Pass the
     * same [segmentSize]/[dataShards]/[parityShards] the original intent used
     * so the quote matches the existing distribution.
     */
    suspend fun quoteRenewal(
        api: ChainApi, fileSize: Long,
        segmentSize: Int, dataShards: Int, parityShards: Int,
        durationSeconds: Long = 0,
    ): Long {
        // The fee depends on the shard layout, so passing a different layout than the intent's
        // gives a quote for a different distribution.
        return StoragePipeline.quoteFee(api, fileSize, segmentSize, dataShards, parityShards, durationSeconds)
    }

    /**
     * The intent's erasure shape, read from the `erasure` sub-object of its
     * raw payload. Shard counts may be strings or numbers; missing or
     * non-positive values fall back to the 4/2 default.
     */
    fun erasureOf(intent: JsonObject): Pair<Int, Int> {
        // A missing or non-object `erasure` entry yields the 4/2 default.
        val e = intent["erasure"] as? JsonObject ?: return StoragePipeline.DATA_SHARDS to StoragePipeline.PARITY_SHARDS
        // A string value such as "6" is parsed first. A number, or a string that does not parse,
        // goes through longOrZero, so an unparsable string counts as 0.
        val d = (str(e, "data_shards")?.toIntOrNull() ?: longOrZero(e, "data_shards").toInt())
        val p = (str(e, "parity_shards")?.toIntOrNull() ?: longOrZero(e, "parity_shards").toInt())
        // Zero or negative counts are replaced separately, so data 0 and parity 3 yield 4 to 3.
        return (d.takeIf { it > 0 } ?: StoragePipeline.DATA_SHARDS) to (p.takeIf { it > 0 } ?: StoragePipeline.PARITY_SHARDS)
    }
}
