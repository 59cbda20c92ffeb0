/*
 * Shows an error message, passed through briefError, in a compact card using caption style and the
 * danger colour.
 */
package io.talvitia.wallet.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import io.talvitia.wallet.ui.components.SurfaceCard
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaType

@Composable
internal fun ErrorCardContent(message: String) {
    SurfaceCard(compact = true) {
        // Longer text is cut off after three lines.
        Text(
            briefError(message),
            style = TalvitiaType.caption,
            color = TalvitiaColors.danger,
            maxLines = 3,
        )
    }
}
