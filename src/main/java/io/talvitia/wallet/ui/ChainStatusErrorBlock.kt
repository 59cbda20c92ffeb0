/*
 * Shows a danger-colored failure block with the shortened error text from briefError. Its retry
 * button only increments reloadTick, so any reload depends on code that observes that counter.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import io.talvitia.wallet.R
import io.talvitia.wallet.ui.components.StateBlock
import io.talvitia.wallet.ui.theme.TalvitiaColors

/** 错误块：可重试 + 简化错误详情。 */
@Composable
internal fun ColumnScope.ChainStatusErrorBlock(
    error: MutableState<String>,
    reloadTick: MutableState<Int>,
) {
    StateBlock(
        R.drawable.ic_refresh,
        "加载失败",
        briefError(error.value),
        "重试",
        onAction = { reloadTick.value++ },
        accent = TalvitiaColors.danger,
        accentBg = TalvitiaColors.dangerSoft,
    )
}
