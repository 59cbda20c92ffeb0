/*
 * Renders one agent key's actions inside a flow row: a toggle chip that makes this key the active
 * upload signer or clears it, a chip that copies the key's rebuilt export token, and a note text.
 * The toggle writes its choice to agentStore and to the shared activeKeyId state. Every chip for
 * another key reads that same state, so at most one shows as selected.
 */
package io.talvitia.wallet.ui

import android.content.Context

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import io.talvitia.wallet.R
import io.talvitia.wallet.ui.components.CreamChip
import io.talvitia.wallet.ui.components.TalvitiaToast
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaType
import io.talvitia.wallet.wallet.AgentKeyStore
import io.talvitia.wallet.wallet.StoredAgentKey

@Composable
fun FlowRowScope.AgentKeyIdentityChips(keyId: String, agentStore: AgentKeyStore, localRecord: StoredAgentKey, toast: TalvitiaToast, context: Context, activeKeyId: MutableState<String?>, message: MutableState<String>) {
    // This snapshot drives only the label and highlight; the click handler rereads
    // activeKeyId.value so that it toggles against the current value.
    val selected = activeKeyId.value == keyId
    CreamChip(
        label = if (selected) "当前上传身份" else "用于上传",
        selected = selected,
        onClick = {
            val next = if (activeKeyId.value == keyId) null else keyId
            agentStore.setActiveKeyId(next)
            activeKeyId.value = next
            message.value = if (next == null) "已切回主人钱包签名" else "公开上传将使用 $keyId 代签"
        },
    )

    CreamChip(
        label = "复制 fara_",
        selected = false,
        onClick = {
            val token = rebuildAgentExport(localRecord)
            if (token == null) {
                toast.show("读取本机密钥失败", isError = true)
            } else {
                // copyText reports through this callback, whose message is shown as a normal
                // toast.
                copyText(context, token) { toast.show(it) }
            }
        },
        leadingIcon = R.drawable.ic_copy,
    )

    Text(
        "私钥在本机加密保存",
        color = TalvitiaColors.inkFaint,
        style = TalvitiaType.micro,
    )
}
