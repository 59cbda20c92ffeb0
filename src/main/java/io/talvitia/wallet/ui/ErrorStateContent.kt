/*
 * Shows the failure state with danger colours. The body is briefError applied to the shared
 * message state, so it shows whatever message was written last.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import io.talvitia.wallet.R
import io.talvitia.wallet.ui.components.StateBlock
import io.talvitia.wallet.ui.theme.TalvitiaColors

@Composable
fun ColumnScope.ErrorStateContent(message: MutableState<String>) {
    StateBlock(
        iconRes = R.drawable.ic_info,
        title = "操作未成功",
        body = briefError(message.value),
        accent = TalvitiaColors.danger,
        accentBg = TalvitiaColors.dangerSoft,
    )
}
