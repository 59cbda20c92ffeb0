/*
 * Shows the shared message text as a caption in the danger color; reading message.value inside the
 * composable makes it recompose whenever that text changes.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaType

internal class WalletManageErrorCaption(
    private val message: MutableState<String>,
) {

    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text(text = message.value, color = TalvitiaColors.danger, style = TalvitiaType.caption)
    }
}
