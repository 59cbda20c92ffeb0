/*
 * Draws only the 「只要上传」 (upload only) label in caption style and brand-deep colour. It has no
 * click handling and must be called inside a Row.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaType

/** 「只要上传」按钮文字。 */
@Composable
fun RowScope.NewAgentKeyUploadOnly() {
    Text("只要上传", style = TalvitiaType.caption, color = TalvitiaColors.brandDeep)
}
