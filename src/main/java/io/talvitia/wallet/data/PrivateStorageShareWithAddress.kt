/*
 * Shares the owner's data key with one recipient address. The key is wrapped under a key derived
 * from a fresh random access code, the recipient and a salt. The envelope is then signed with the
 * chain id and account nonce and posted to /shares/address. The access code goes only into the
 * returned link and result, never into the posted body, so whoever holds the link can unwrap the
 * key. Any ChainApi or crypto failure propagates before a link is built.
 */
package io.talvitia.wallet.data

import io.talvitia.wallet.chain.ChainApi
import io.talvitia.wallet.chain.ChainError
import io.talvitia.wallet.chain.str
import io.talvitia.wallet.crypto.Crypto
import io.talvitia.wallet.crypto.GoJson
import io.talvitia.wallet.crypto.TxSigner
import kotlinx.serialization.json.jsonObject

/** Wraps the owner's data key for a recipient address and registers the share; returns the share link. */
internal suspend fun PrivateStorage.shareWithAddressBody(
    recipientInput: String,
    api: ChainApi,
    intentId: String,
    owner: String,
    privateKey: String,
    expiresAtUnix: Long?,
    shareBaseUrl: String,
): PrivateStorage.ShareResult {
    val recipient = PrivateStorage.normalizeShareAddress(recipientInput)
    val ownerDataKey = PrivateStorage.recoverOwnerDataKey(api, intentId, owner, privateKey)
    val dataKeyHash = Crypto.sha256Hex(ownerDataKey)
    // The access code comes from 24 random bytes and is the secret the recipient needs to rebuild
    // the wrapping key.
    val accessCode = PrivateStorage.formatAccessCode(Crypto.randomBytes(24))
    val salt = Crypto.randomBytes(16)
    val wrappingKey = deriveAddressLinkWrappingKey(accessCode, recipient, salt)
    val algorithm = "AES-256-GCM/address-link-wrap-v1"
    val nonce = Crypto.randomBytes(12)
    // The wrapped result is a pair: the first value is the encrypted data key and the second is
    // the nonce, as both the signer and the body use them.
    val wrapped = wrapDataKey(ownerDataKey, wrappingKey, algorithm, nonce)
    val kdf = mapOf(
        "name" to "PBKDF2-SHA256/address-link-v1",
        "salt" to b64(salt),
        "iterations" to 310000L,
        "parallelism" to 1L,
    )
    // The chain id and account nonce are fetched right before signing, so the signature binds to
    // the account's current nonce.
    val (chainId, accountNonce) = envelopeAuthContext(api, owner)
    val signature = TxSigner.signCreateKeyEnvelope(
        chainId, intentId, owner, recipient, "address",
        algorithm, wrapped.first, wrapped.second,
        kdf, expiresAtUnix, accountNonce, privateKey, dataKeyHash,
    )
    val body = GoJson.obj {
        put("intent_id", intentId)
        put("owner", owner)
        put("recipient", recipient)
        put("algorithm", algorithm)
        put("encrypted_data_key", wrapped.first)
        put("data_key_hash", dataKeyHash)
        put("nonce", wrapped.second)
        put("kdf", GoJson.obj {
            put("name", "PBKDF2-SHA256/address-link-v1")
            put("salt", b64(salt))
            put("memory_kib", 0L)
            put("iterations", 310000L)
            put("parallelism", 1L)
        })
        put("chain_id", chainId)
        put("account_nonce", accountNonce)
        put("signature", signature)
        put("public_key", Crypto.publicKeyHex(Crypto.hexToBytes(privateKey)))
    }
    // The body is copied into a LinkedHashMap so expires_at_unix is added only when an expiry was
    // given, appended after the other keys.
    val payload = LinkedHashMap(body)
    if (expiresAtUnix != null) payload["expires_at_unix"] = expiresAtUnix
    val share = api.post("/shares/address", GoJson.marshal(payload))
    val shareObj = share["share"]?.jsonObject ?: throw ChainError("share missing", 0)
    // The share id is read under the snake_case key first, then camelCase, and becomes an empty
    // string if neither is present.
    val shareId = shareObj.str("share_id") ?: shareObj.str("shareId") ?: ""
    val base = shareBaseUrl.trimEnd('/')
    // For a base of "B/", the trailing slash is trimmed, giving
    // "B/share/ID#key=CODE&recipient=ADDR". An empty base gives "share:ID#key=…".
    val url = (if (base.isNotEmpty()) "$base/share/" else "share:") + shareId +
        "#key=$accessCode&recipient=$recipient"
    return PrivateStorage.ShareResult(shareId, url, accessCode, recipient)
}
