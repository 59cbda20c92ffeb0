/*
 * Shows a flow row of single-choice chips that write the chosen agent key id, or null for the
 * master wallet, into agentKeyId.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import io.talvitia.wallet.ui.components.CreamChip
import io.talvitia.wallet.wallet.StoredAgentKey

@Composable
internal fun FlowRowScope.AgentKeyChips(
    agentKeyId: MutableState<String?>,
    uploadAgents: List<Pair<StoredAgentKey, String>>,
) {
    // A null id means the upload uses the master wallet
    CreamChip("主人钱包", agentKeyId.value == null, { agentKeyId.value = null })
    // A chip shows as selected when its key id equals the stored value.
    uploadAgents.forEach { (agent, label) ->
        CreamChip(label, agentKeyId.value == agent.keyId, { agentKeyId.value = agent.keyId })
    }
}
