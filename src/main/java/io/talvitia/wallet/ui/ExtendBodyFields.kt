/*
 * Acts as a function that fills a GoJson object with the agent-key extend request fields, with
 * master taken from wallet.address; extendKey passes it to GoJson.obj to build the posted body.
 */
package io.talvitia.wallet.ui

import io.talvitia.wallet.crypto.GoJson
import io.talvitia.wallet.wallet.StoredWallet

internal class ExtendBodyFields(
    private val chainId: String,
    private val keyId: String,
    private val wallet: StoredWallet,
    private val expiresAt: Long,
    private val nonce: Long,
    private val signature: String,
) : (GoJson.Obj) -> Unit {
    override fun invoke(o: GoJson.Obj) {
        o.put("chain_id", chainId)
        o.put("key_id", keyId)
        o.put("master", wallet.address)
        o.put("expires_at", expiresAt)
        // This must be the same nonce that was signed, or the body and signature disagree.
        o.put("nonce", nonce)
        o.put("signature", signature)
    }
}
