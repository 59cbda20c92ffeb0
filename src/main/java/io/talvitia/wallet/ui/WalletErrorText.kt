/*
 * Shows a shortened error message as a danger-colored caption, cut off after three lines; reading
 * the state in composition keeps the text current.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaType

private class WalletErrorText(
    private val message: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Text(
            text = briefError(message.value),
            style = TalvitiaType.caption,
            color = TalvitiaColors.danger,
            maxLines = 3,
        )
    }
}
