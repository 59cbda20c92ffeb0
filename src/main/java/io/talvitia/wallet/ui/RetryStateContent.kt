/*
 * Renders the load-failure block inside a column, with a refresh icon, 加载失败, the briefError text
 * of the error, and a 重试 action in danger colors.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import io.talvitia.wallet.R
import io.talvitia.wallet.ui.components.StateBlock
import io.talvitia.wallet.ui.theme.TalvitiaColors

// 加载失败状态（带重试按钮）
@Composable
private fun ColumnScope.RetryStateContent(error: MutableState<String?>, reload: MutableState<Int>) {
    // Retry only increments reload, the same counter the refresh text bumps.
    StateBlock(
        R.drawable.ic_refresh, "加载失败", briefError(error.value),
        actionText = "重试", onAction = { reload.value++ },
        accent = TalvitiaColors.danger, accentBg = TalvitiaColors.dangerSoft,
    )
}
