package io.talvitia.wallet.ui

/** An issued agent key's material. */
internal data class IssuedAgent(val keyId: String, val agentAddress: String, val privHex: String, val export: String)
