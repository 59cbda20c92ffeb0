package io.talvitia.wallet.ui

import io.talvitia.wallet.wallet.AgentKeyStore
import io.talvitia.wallet.wallet.StoredAgentKey
import kotlinx.coroutines.CoroutineScope

/** Returns the locally stored agent keys of the given master address. */
internal class LoadAgentKeyRecords(
    private val agentStore: AgentKeyStore,
    private val master: String,
) : suspend (CoroutineScope) -> List<StoredAgentKey> {

    /**
     * Reads only the local store; nothing here checks the chain, so the list reflects what this
     * device saved.
     */
    override suspend fun invoke(scope: CoroutineScope): List<StoredAgentKey> = agentStore.listFor(master)
}
