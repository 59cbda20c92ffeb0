/*
 * Draws only the 「关闭应用锁」 (turn off app lock) label in caption style and the danger colour. It has
 * no click handling and must be called inside a Row.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaType

/** 「关闭应用锁」按钮文字，用警示色。 */
@Composable
fun RowScope.SecurityDisableAppLock() {
    Text("关闭应用锁", style = TalvitiaType.caption, color = TalvitiaColors.danger)
}
