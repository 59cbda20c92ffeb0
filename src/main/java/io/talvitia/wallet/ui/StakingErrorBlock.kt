/*
 * Shows an error block in danger colours with the shared error message and a retry action; retry
 * increments a caller-owned reload counter, which is how the caller is told to load again.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import io.talvitia.wallet.R
import io.talvitia.wallet.ui.components.StateBlock
import io.talvitia.wallet.ui.theme.TalvitiaColors

internal class StakingErrorBlock(
    private val error: MutableState<String>,
    private val reload: MutableState<Int>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Bumping the counter triggers a reload.
        val onReload: () -> Unit = remember { { reload.value = reload.value + 1 } }
        // The body text is briefError applied to the current error string, read on each
        // recomposition.
        StateBlock(
            iconRes = R.drawable.ic_refresh,
            title = "加载失败",
            body = briefError(error.value),
            actionText = "重试",
            onAction = onReload,
            accent = TalvitiaColors.danger,
            accentBg = TalvitiaColors.dangerSoft,
        )
    }
}
