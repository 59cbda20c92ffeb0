/*
 * Opens an address-bound share. It derives the wallet address from the recipient's private key,
 * fetches the share and its envelopes filtered by that address, and checks that the share's
 * recipient matches. It then derives a wrapping key from the link secret, the address and the
 * envelope's KDF salt and iteration count, and unwraps the data key. Returns the intent id and the
 * data key re-encoded as base64.
 */
package io.talvitia.wallet.data

import io.talvitia.wallet.chain.ChainApi
import io.talvitia.wallet.chain.ChainError
import io.talvitia.wallet.chain.longOrZero
import io.talvitia.wallet.chain.objArray
import io.talvitia.wallet.chain.str
import kotlinx.serialization.json.jsonObject

/**
 * Resolve a share for the wallet address of [recipientPrivateKey] + the address-link secret.
 * Returns the intent id and the base64 data key.
 */
suspend fun openAddressShare(
    recipientPrivateKey: String,
    api: ChainApi,
    shareId: String,
    shareSecret: String,
): Pair<String, String> {
    val address = PrivateStorage.addressOfPrivateKey(recipientPrivateKey)
    val resp = api.get("/shares?share_id=$shareId&recipient=$address")
    val share = resp.objArray("shares").firstOrNull() ?: throw ChainError("address share not found", 0)
    // Prefers an envelope whose recipient type, under either the snake-case or camel-case key, is
    // "address", and otherwise takes the first envelope that carries a kdf object.
    val envelope = resp.objArray("envelopes")
        .firstOrNull {
            (it.str("recipient_type") ?: it.str("recipientType")) == "address"
        }
        ?: resp.objArray("envelopes").firstOrNull { it["kdf"] != null }
        ?: throw ChainError("address share not found", 0)

    val recipient = share.str("recipient").orEmpty()
    // The comparison ignores case, and an empty or missing recipient skips the check instead of
    // failing.
    if (recipient.isNotEmpty() && recipient.lowercase() != address.lowercase()) {
        throw ChainError("当前钱包地址不是这个分享的接收地址", 0)
    }
    require(shareSecret.trim().isNotEmpty()) { "地址分享需要分享链接里的密钥片段" }

    val kdf = envelope["kdf"]?.jsonObject ?: throw ChainError("address share not found", 0)
    val salt = kdf.str("salt").orEmpty()
    val saltBytes = PrivateStorage.b64d(salt)
    // Missing, zero or negative iteration counts fall back to 310,000.
    val iterations = kdf.longOrZero("iterations").takeIf { it > 0L } ?: 310_000L
    val wrappingKey = PrivateStorage.deriveAddressLinkWrappingKey(
        shareSecret = shareSecret.trim(),
        address = address,
        saltBytes = saltBytes,
        iterations = iterations.toInt(),
    )
    val dataKey = PrivateStorage.unwrapDataKey(
        encryptedDataKey = envelope.str("encrypted_data_key") ?: envelope.str("encryptedDataKey").orEmpty(),
        nonce = envelope.str("nonce").orEmpty(),
        wrappingKeyBytes = wrappingKey,
        aad = envelope.str("algorithm")?.takeIf { it.isNotEmpty() } ?: "AES-256-GCM/address-link-wrap-v1",
    )
    return Pair(share.str("intent_id") ?: share.str("intentId").orEmpty(),
        PrivateStorage.b64(dataKey))
}
