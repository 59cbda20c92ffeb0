/*
 * Draws only the 「刷新」 (refresh) label in caption style and brand-deep colour. It has no click
 * handling and must be called inside a Row.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaType

/** 「刷新」按钮文字。 */
@Composable
fun RowScope.DataTabsRefreshButton() {
    Text("刷新", style = TalvitiaType.caption, color = TalvitiaColors.brandDeep)
}
