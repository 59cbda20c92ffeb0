/*
 * Shows a history load failure as a state block with a refresh icon, the shortened loadError text
 * and a retry button that calls refresh, in danger colours.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import io.talvitia.wallet.R
import io.talvitia.wallet.ui.components.StateBlock
import io.talvitia.wallet.ui.theme.TalvitiaColors

class WalletHistoryErrorState(private val refresh: () -> Unit, private val loadError: MutableState<String>) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        StateBlock(R.drawable.ic_refresh, "加载失败", briefError(loadError.value), "重试", { refresh() }, TalvitiaColors.danger, TalvitiaColors.dangerSoft)
    }
}
