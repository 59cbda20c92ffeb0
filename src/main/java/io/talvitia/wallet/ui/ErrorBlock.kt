/*
 * Shows a failed issuance as a danger-coloured StateBlock with an info icon, passing the current
 * message text through briefError before it is displayed.
 */
package io.talvitia.wallet.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import io.talvitia.wallet.R
import io.talvitia.wallet.ui.components.StateBlock
import io.talvitia.wallet.ui.theme.TalvitiaColors

// 签发失败：经 briefError 精简后展示错误文案。
@Composable
internal fun ErrorBlock(message: MutableState<String>) {
    StateBlock(
        iconRes = R.drawable.ic_info, title = "操作未成功", body = briefError(message.value),
        accent = TalvitiaColors.danger, accentBg = TalvitiaColors.dangerSoft,
    )
}
