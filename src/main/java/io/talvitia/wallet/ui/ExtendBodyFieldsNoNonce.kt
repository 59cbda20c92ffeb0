/*
 * Fills a GoJson object with the same extend-request fields as ExtendBodyFields except nonce,
 * which it never writes: chain_id, key_id, master from wallet.address, expires_at and signature.
 */
package io.talvitia.wallet.ui

import io.talvitia.wallet.crypto.GoJson
import io.talvitia.wallet.wallet.StoredWallet

internal class ExtendBodyFieldsNoNonce(
    private val chainId: String,
    private val keyId: String,
    private val wallet: StoredWallet,
    private val expiresAt: Long,
    private val signature: String,
) : (GoJson.Obj) -> Unit {
    override fun invoke(o: GoJson.Obj) {
        o.put("chain_id", chainId)
        o.put("key_id", keyId)
        o.put("master", wallet.address)
        o.put("expires_at", expiresAt)
        o.put("signature", signature)
    }
}
