/*
 * Shows a shared string state in monospace inside a Column. Reading result.value during
 * composition makes any write to that state recompose the text.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontFamily

import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaType

internal class ResultTextContent(private val result: MutableState<String>) {
    @Composable
    fun ColumnScope.Content() {
        Text(result.value, color = TalvitiaColors.ink, fontFamily = FontFamily.Monospace, style = TalvitiaType.micro)
    }
}
