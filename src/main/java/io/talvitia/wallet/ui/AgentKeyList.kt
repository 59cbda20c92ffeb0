package io.talvitia.wallet.ui

import io.talvitia.wallet.wallet.AgentKeyStore
import io.talvitia.wallet.wallet.StoredAgentKey

/**
 * Agent keys stored for the given master address, for the picker.
 */
internal suspend fun AgentKeyStore.agentKeysFor(master: String): List<StoredAgentKey> =
    listFor(master)
