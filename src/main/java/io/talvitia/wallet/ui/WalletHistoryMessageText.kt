/*
 * Shows the message text in the danger colour and caption style. Because it reads the MutableState
 * value, it recomposes whenever that message changes.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaType

class WalletHistoryMessageText(private val message: MutableState<String>) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Text(message.value, color = TalvitiaColors.danger, style = TalvitiaType.caption)
    }
}
