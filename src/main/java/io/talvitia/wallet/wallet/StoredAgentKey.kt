package io.talvitia.wallet.wallet

import kotlinx.serialization.Serializable

/** A locally stored agent key. */
@Serializable
public data class StoredAgentKey(
    val keyId: String,
    val master: String,
    val address: String,
    val publicKey: String,
    val encryptedPrivateKey: String,
    val name: String,
    val permissions: List<String> = emptyList(),
    val nonce: Long = 0L,
    val createdAt: Long,
)
