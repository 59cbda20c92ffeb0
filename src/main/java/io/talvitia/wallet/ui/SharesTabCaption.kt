/*
 * Shows the current message state as caption text in a column; reading its value recomposes the
 * text whenever the message changes.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import io.talvitia.wallet.ui.theme.TalvitiaType

@Composable
fun ColumnScope.SharesTabCaption(message: MutableState<String>) {
    Text(message.value, style = TalvitiaType.caption)
}
