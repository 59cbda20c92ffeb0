/*
 * Shows a progress string unchanged in a compact card, in caption style and the deep brand colour.
 */
package io.talvitia.wallet.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import io.talvitia.wallet.ui.components.SurfaceCard
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaType

@Composable
internal fun ProgressCardContent(progress: String) {
    SurfaceCard(compact = true) {
        // No maxLines is set, so long progress text wraps in full.
        Text(progress, style = TalvitiaType.caption, color = TalvitiaColors.brandDeep)
    }
}
