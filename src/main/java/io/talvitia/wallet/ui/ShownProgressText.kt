package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaType

/** 进度文字块。 */
internal class ShownProgressText(
    private val shownProgress: String,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Same caption style as the message text, but tinted brandDeep to set progress apart.
        Text(
            text = shownProgress,
            style = TalvitiaType.caption,
            color = TalvitiaColors.brandDeep,
        )
    }
}
