/*
 * Shows the caller's error message in the danger colour, shortened through briefError.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaType

@Composable
internal fun ColumnScope.TransferErrorText(message: MutableState<String>) {
    // Reads the state on each recomposition and never clears it; resetting it is left to the
    // caller.
    Text(
        text = briefError(message.value),
        color = TalvitiaColors.danger,
        style = TalvitiaType.caption,
    )
}
