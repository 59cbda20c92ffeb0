/*
 * Signs and submits staking delegate and undelegate requests. Each call first checks the amount.
 * It then reads the chain id and the delegator's account nonce through authContext, signs with
 * TxSigner and posts a JSON body carrying the signature and the public key derived from the
 * private key. Both calls run on Dispatchers.Default and return the server's JSON response.
 */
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

/** Validator staking: signed delegate and undelegate requests. */
object Staking {
    /** Minimum single-shot delegation, raw units (1000 FAR). */
    const val MIN_DELEGATION_UNITS: Long = 100_000_000_000L

    /** Unbonding period in seconds. */
    const val UNBONDING_SECONDS: Long = 7 * 24 * 60 * 60

    /**
     * The chain id is accepted under the camelCase or snake_case key, and a ChainError is thrown
     * if neither is present. The nonce is read with longOrZero from a fresh account lookup on
     * every call.
     */
    private suspend fun authContext(api: ChainApi, user: String): Pair<String, Long> {
        val status = api.getStatus()
        val chainId = status.str("chainId") ?: status.str("chain_id")
            ?: throw ChainError("chain did not report a chain_id", 0)
        val account = api.getAccount(user)
        return chainId to account.longOrZero("nonce")
    }

    /** Delegate [amountUnits] of the wallet's stake to a validator. */
    suspend fun delegate(
        api: ChainApi, delegator: String, privateKey: String, validator: String, amountUnits: Long
    ): JsonObject = withContext(Dispatchers.Default) {
        // The require check throws IllegalArgumentException before any network call. For example,
        // 99_999_999_999 units is rejected and 100_000_000_000 is accepted.
        require(amountUnits >= MIN_DELEGATION_UNITS) { "单次委托最少 1000 FAR" }
        val (chainId, nonce) = authContext(api, delegator)
        val signature = TxSigner.signDelegateStake(chainId, delegator, validator, amountUnits, nonce, privateKey)
        val req = GoJson.marshal(GoJson.obj {
            put("chain_id", chainId)
            put("delegator", delegator)
            // The body sends the normalized validator address, while the signer receives the
            // validator string as passed in.
            put("validator", Crypto.normalizeAddress(validator))
            put("amount", amountUnits)
            put("nonce", nonce)
            put("signature", signature)
            put("public_key", Crypto.publicKeyHex(Crypto.hexToBytes(privateKey)))
        })
        // The posted response object becomes the result of withContext and is returned to the
        // caller.
        api.post("/validators/delegate", req)
    }

    /** Undelegate [amountUnits] from a validator. */
    suspend fun undelegate(
        api: ChainApi, delegator: String, privateKey: String, validator: String, amountUnits: Long
    ): JsonObject = withContext(Dispatchers.Default) {
        // Undelegation only requires a positive amount, so any value of 1 unit or more passes. It
        // has no minimum like delegation.
        require(amountUnits > 0) { "解绑金额必须大于 0" }
        val (chainId, nonce) = authContext(api, delegator)
        val signature = TxSigner.signUndelegateStake(chainId, delegator, validator, amountUnits, nonce, privateKey)
        val req = GoJson.marshal(GoJson.obj {
            put("chain_id", chainId)
            put("delegator", delegator)
            put("validator", Crypto.normalizeAddress(validator))
            put("amount", amountUnits)
            put("nonce", nonce)
            put("signature", signature)
            put("public_key", Crypto.publicKeyHex(Crypto.hexToBytes(privateKey)))
        })
        api.post("/validators/undelegate", req)
    }
}
