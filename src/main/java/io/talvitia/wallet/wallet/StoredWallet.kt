package io.talvitia.wallet.wallet

import kotlinx.serialization.Serializable

/**
 * Defaults on the nullable fields let serialized entries that lack them still decode, with those
 * fields set to null.
 */
@Serializable
data class StoredWallet(
    val address: String,
    val publicKey: String,
    val encryptedPrivateKey: String,
    val label: String,
    /** Null for wallets added by raw private key. */
    val encryptedMnemonic: String? = null,
    val createdAt: Long,
    /**
     * Id shared by every wallet derived from the same mnemonic (the mnemonic-holder's address).
     * Null for imported-private-key wallets that were never part of an HD family.
     */
    val groupId: String? = null,
    /** Derivation index within the family. Null for imported-private-key wallets. */
    val derivationIndex: Int? = null,
)
