/*
 * Shows an error message in a compact card, shortened by briefError and capped at three lines of
 * caption text in the danger colour.
 */
package io.talvitia.wallet.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import io.talvitia.wallet.ui.components.SurfaceCard
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaType

@Composable
internal fun FilesErrorCard(msg: String) {
    SurfaceCard(compact = true) {
        Text(
            text = briefError(msg),
            color = TalvitiaColors.danger,
            maxLines = 3,
            style = TalvitiaType.caption,
        )
    }
}
