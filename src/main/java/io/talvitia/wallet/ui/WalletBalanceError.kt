/*
 * Shows the failure block for one wallet's balance. The error text is looked up by the wallet's
 * address in a shared snapshot map and shortened with briefError. When the app is not on the
 * default node, the body also names the current node. In that case the action resets NodeConfig to
 * the default URL and shows a toast before refreshing. On the default node the action only
 * refreshes, with no delay. The refresh always runs in the supplied coroutine scope.
 */
package io.talvitia.wallet.ui

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap

import io.talvitia.wallet.R
import io.talvitia.wallet.chain.NodeConfig
import io.talvitia.wallet.ui.components.TalvitiaToast
import io.talvitia.wallet.ui.components.StateBlock
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.wallet.StoredWallet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private class WalletBalanceError(
    private val balanceErrors: SnapshotStateMap<String, String>,
    private val wallet: StoredWallet,
    private val onDefaultNode: Boolean,
    private val context: Context,
    private val toast: TalvitiaToast,
    private val scope: CoroutineScope,
    private val refresh: () -> Unit,
    private val currentNodeUrl: State<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Reading the map during composition makes this block recompose when this address's entry
        // changes.
        var errLine = briefError(balanceErrors[wallet.address])
        // The URL is read through State, so the shown node follows later changes to it.
        if (!onDefaultNode) errLine += "\n当前节点：${currentNodeUrl.value}"

        StateBlock(
            iconRes = R.drawable.ic_refresh,
            title = "余额获取失败",
            body = errLine,
            actionText = if (onDefaultNode) "重试" else "切换到测试网",
            onAction = {
                val switching = !onDefaultNode
                if (!onDefaultNode) {
                    // The new URL is written before the coroutine starts, so the delayed refresh
                    // runs after the switch.
                    NodeConfig.setUrl(context, NodeConfig.DEFAULT_URL)
                    toast.show("已切换到测试网节点")
                }
                scope.launch {
                    // Give the node switch a moment before reloading
                    if (switching) {
                        // The 250 ms pause applies only when switching, which happens when
                        // onDefaultNode was false when this object was built.
                        delay(250)
                    }
                    refresh()
                }
            },
            accent = TalvitiaColors.danger,
            accentBg = TalvitiaColors.dangerSoft,
        )
    }
}
