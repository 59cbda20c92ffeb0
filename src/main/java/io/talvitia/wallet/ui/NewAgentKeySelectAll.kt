/*
 * Draws only the 「全选」 (select all) label in caption style and brand-deep colour. It has no click
 * handling and must be called inside a Row.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaType

/** 「全选」按钮文字。 */
@Composable
fun RowScope.NewAgentKeySelectAll() {
    Text("全选", style = TalvitiaType.caption, color = TalvitiaColors.brandDeep)
}
