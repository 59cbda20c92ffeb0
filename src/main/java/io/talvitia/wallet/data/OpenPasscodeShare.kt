/*
 * Opens a passcode share. It fetches the share and the first envelope that carries a kdf object,
 * derives a wrapping key from the trimmed access code with that kdf's salt and iteration count,
 * and unwraps the data key. Returns the intent id and the data key as base64, and a missing share,
 * envelope or kdf raises ChainError.
 */
package io.talvitia.wallet.data

import io.talvitia.wallet.chain.ChainApi
import io.talvitia.wallet.chain.ChainError
import io.talvitia.wallet.chain.longOrZero
import io.talvitia.wallet.chain.objArray
import io.talvitia.wallet.chain.str
import kotlinx.serialization.json.jsonObject

/**
 * Resolve a passcode share envelope. Returns the intent id and the base64 data key.
 */
suspend fun openPasscodeShare(
    api: ChainApi,
    shareId: String,
    accessCode: String,
): Pair<String, String> {
    val resp = api.get("/shares?share_id=$shareId")
    val share = resp.objArray("shares").firstOrNull() ?: throw ChainError("share not found", 0)
    val envelope = resp.objArray("envelopes").firstOrNull { it["kdf"] != null }
        ?: throw ChainError("share not found", 0)

    val kdf = envelope["kdf"]?.jsonObject ?: throw ChainError("share not found", 0)
    val salt = kdf.str("salt").orEmpty()
    val saltBytes = PrivateStorage.b64d(salt)
    // Missing, zero or negative iteration counts fall back to 310,000.
    val iterations = kdf.longOrZero("iterations").takeIf { it > 0L } ?: 310_000L
    val wrappingKey = PrivateStorage.derivePasscodeWrappingKey(
        accessCode = accessCode.trim(),
        saltBytes = saltBytes,
        iterations = iterations.toInt(),
    )
    val dataKey = PrivateStorage.unwrapDataKey(
        encryptedDataKey = envelope.str("encrypted_data_key") ?: envelope.str("encryptedDataKey").orEmpty(),
        nonce = envelope.str("nonce").orEmpty(),
        wrappingKeyBytes = wrappingKey,
        aad = "AES-256-GCM/passcode-wrap-v1",
    )
    return Pair(share.str("intent_id") ?: share.str("intentId").orEmpty(),
        PrivateStorage.b64(dataKey))
}
