package io.talvitia.wallet.ui

import androidx.compose.runtime.Composable
import io.talvitia.wallet.ui.components.SurfaceCard

/**
 * The card is always drawn highlighted; the progress text is passed through unchanged.
 */
@Composable
fun FilesTabProgressCard(progress: String) {
    SurfaceCard(highlight = true) {
        FilesProgressText(progress)
    }
}
