/*
 * Shows a failure block for token balances whose action calls refresh right away. Unlike the
 * balance error, there is no node switch or delay. The body is tokenError, shortened with
 * briefError and re-read whenever that state changes.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import io.talvitia.wallet.R
import io.talvitia.wallet.ui.components.StateBlock
import io.talvitia.wallet.ui.theme.TalvitiaColors

private class WalletRetryError(
    private val refresh: () -> Unit,
    private val tokenError: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        StateBlock(
            iconRes = R.drawable.ic_refresh,
            title = "代币余额加载失败",
            body = briefError(tokenError.value),
            actionText = "重试",
            onAction = { refresh() },
            accent = TalvitiaColors.danger,
            accentBg = TalvitiaColors.dangerSoft,
        )
    }
}
