package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import io.talvitia.wallet.ui.theme.TalvitiaType

/** 消息文字块。 */
internal class ShownMessageText(
    private val shownMessage: String,
) : @Composable (ColumnScope) -> Unit {
    /**
     * Implements the ColumnScope receiver lambda, so an instance can be passed as column content.
     */
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Text(
            text = shownMessage,
            style = TalvitiaType.caption,
        )
    }
}
