/*
 * Renders a progress string as a caption in the brand-deep colour; as a ColumnScope extension, it
 * can only be called inside a Column.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaType

@Composable
internal fun ColumnScope.FilesProgressText(progress: String) {
    Text(
        text = progress,
        color = TalvitiaColors.brandDeep,
        style = TalvitiaType.caption,
    )
}
