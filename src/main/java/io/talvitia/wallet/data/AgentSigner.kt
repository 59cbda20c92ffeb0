package io.talvitia.wallet.data

import io.talvitia.wallet.crypto.Crypto

/** Agent key pair acting for [master]; [publicKeyHex] is derived from [privateKey]. */
data class AgentSigner(val keyId: String, val master: String, val address: String, val privateKey: String) {
    /**
     * Body property: left out of equals and toString, and recomputed on every copy.
     */
    val publicKeyHex: String = Crypto.publicKeyHex(Crypto.hexToBytes(privateKey))
}
