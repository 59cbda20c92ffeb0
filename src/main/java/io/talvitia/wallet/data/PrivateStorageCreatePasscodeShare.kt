/*
 * Creates a passcode share for an intent's data key. It recovers the owner's data key, wraps it
 * under a key derived from a fresh random access code and salt, signs the envelope, and posts it
 * to /shares/passcode. The call returns the share id, a share URL and the access code. The access
 * code also goes into the URL fragment when includeKeyInUrl is set. The signed kdf map and the
 * posted kdf object carry the same name, salt, iterations and parallelism.
 */
package io.talvitia.wallet.data

import io.talvitia.wallet.chain.ChainApi
import io.talvitia.wallet.chain.ChainError
import io.talvitia.wallet.chain.str
import io.talvitia.wallet.crypto.Crypto
import io.talvitia.wallet.crypto.GoJson
import io.talvitia.wallet.crypto.TxSigner
import kotlinx.serialization.json.jsonObject

internal suspend fun createPasscodeShare(
    progress: StoragePipeline.Progress?,
    intentId: String,
    api: ChainApi,
    owner: String,
    privateKey: String,
    expiresAtUnix: Long?,
    includeKeyInUrl: Boolean,
    shareBaseUrl: String
): PrivateStorage.ShareResult {
    progress?.report("recovering_key", intentId)
    val dataKey = PrivateStorage.recoverOwnerDataKey(api, intentId, owner, privateKey)
    val dataKeyHash = Crypto.sha256Hex(dataKey)
    // The same access code feeds the wrapping-key derivation and is returned to the caller, so it
    // is the only way to rebuild the wrapping key.
    val accessCode = PrivateStorage.formatAccessCode(Crypto.randomBytes(16))
    val salt = Crypto.randomBytes(16)
    val wrappingKey = PrivateStorage.derivePasscodeWrappingKey(accessCode, salt)
    val (encryptedDataKey, nonce) = PrivateStorage.wrapDataKey(
        dataKey,
        wrappingKey,
        "AES-256-GCM/passcode-wrap-v1",
        Crypto.randomBytes(12)
    )
    // The signed kdf map carries no memory_kib; the request body sends it as 0.
    val kdf = linkedMapOf<String, Any>(
        "name" to "PBKDF2-SHA256/passcode-v1",
        "salt" to PrivateStorage.b64(salt),
        "iterations" to 310000L,
        "parallelism" to 1L
    )
    val kdfObj = GoJson.obj { obj ->
        obj.put("name", "PBKDF2-SHA256/passcode-v1")
        obj.put("salt", PrivateStorage.b64(salt))
        obj.put("memory_kib", 0L)
        obj.put("iterations", 310000L)
        obj.put("parallelism", 1L)
    }
    // The chain id and account nonce fetched here are used both in the signature and in the
    // request body.
    val (chainId, accountNonce) = PrivateStorage.envelopeAuthContext(api, owner)
    val signature = TxSigner.signCreateKeyEnvelope(
        chainId,
        intentId,
        owner,
        "passcode",
        "passcode",
        "AES-256-GCM/passcode-wrap-v1",
        encryptedDataKey,
        nonce,
        kdf,
        expiresAtUnix,
        accountNonce,
        privateKey,
        dataKeyHash
    )
    val pubkey = Crypto.publicKeyHex(Crypto.hexToBytes(privateKey))
    val mode = if (includeKeyInUrl) "link_fragment" else "passcode"
    
    // Copying into a LinkedHashMap keeps field order and lets expires_at_unix be added below only
    // when an expiry is given.
    val body = LinkedHashMap(GoJson.obj { obj ->
        obj.put("intent_id", intentId)
        obj.put("owner", owner)
        obj.put("mode", mode)
        obj.put("algorithm", "AES-256-GCM/passcode-wrap-v1")
        obj.put("encrypted_data_key", encryptedDataKey)
        obj.put("data_key_hash", dataKeyHash)
        obj.put("nonce", nonce)
        obj.put("kdf", kdfObj)
        obj.put("chain_id", chainId)
        obj.put("account_nonce", accountNonce)
        obj.put("signature", signature)
        obj.put("public_key", pubkey)
    })
    if (expiresAtUnix != null) {
        body["expires_at_unix"] = expiresAtUnix
    }
    val resp = api.post("/shares/passcode", GoJson.marshal(body))
    // A response without a share field fails with ChainError code 0.
    val share = resp["share"] ?: throw ChainError("share missing", 0)
    // Accepts share_id or shareId; if both are absent, the id is empty rather than an error.
    val shareId = share.jsonObject.str("share_id") ?: share.jsonObject.str("shareId").orEmpty()
    val base = shareBaseUrl.trimEnd('/')
    val fragment = if (includeKeyInUrl) "#key=$accessCode" else ""
    // Trailing slashes are trimmed, so a base "host/" gives "host/share/<id>". An empty base gives
    // "share:<id>". Either form gets "#key=<code>" when the key is included.
    val shareUrl = if (base.isEmpty()) "share:$shareId$fragment" else "$base/share/$shareId$fragment"
    return PrivateStorage.ShareResult(shareId, shareUrl, accessCode)
}
