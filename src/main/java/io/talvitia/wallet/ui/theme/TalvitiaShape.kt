package io.talvitia.wallet.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** Rounded corner shapes used across the app. */
object TalvitiaShape {
    val Card = RoundedCornerShape(20.dp)
    val Dialog = RoundedCornerShape(24.dp)
    val Block = RoundedCornerShape(16.dp)
    val Field = RoundedCornerShape(14.dp)
    val Menu = RoundedCornerShape(14.dp)
    val Tile = RoundedCornerShape(12.dp)
    /**
     * A 40.dp tall pill gets 20.dp corners, so its ends stay semicircles at any size.
     */
    val Pill = RoundedCornerShape(50)   // 50 percent of the shorter side
}
