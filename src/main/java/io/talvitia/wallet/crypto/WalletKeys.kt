package io.talvitia.wallet.crypto

/** A derived key set: `0x` private key hex, `0x04…` uncompressed public key, EIP-55 address. */
data class WalletKeys(
    val privateKey: String,
    val publicKey: String,
    val address: String,
)
