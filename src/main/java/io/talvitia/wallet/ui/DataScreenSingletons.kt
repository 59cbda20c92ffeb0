/*
 * Keeps one reusable composable lambda that draws a no-account state block inside a column.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import io.talvitia.wallet.R
import io.talvitia.wallet.ui.components.StateBlock
import io.talvitia.wallet.ui.theme.TalvitiaColors

object DataScreenSingletons {
/**
 * Its text asks the user to create or import an account on the wallet page first.
 */
@Suppress("ktlint")
internal val noAccountBlock: @Composable ColumnScope.() -> Unit = { StateBlock(iconRes = R.drawable.ic_tab_wallet, title = "请先创建账户", body = "在钱包页创建或导入一个账户", accent = TalvitiaColors.brandDeep, accentBg = TalvitiaColors.brandSoft) }
}
