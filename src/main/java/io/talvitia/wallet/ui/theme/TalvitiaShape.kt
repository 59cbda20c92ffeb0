package io.talvitia.wallet.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** Rounded corner shapes used across the app. */
object TalvitiaShape {
    val card = RoundedCornerShape(20.dp)
    val dialog = RoundedCornerShape(24.dp)
    val block = RoundedCornerShape(16.dp)
    val field = RoundedCornerShape(14.dp)
    val menu = RoundedCornerShape(14.dp)
    val tile = RoundedCornerShape(12.dp)
    val control = RoundedCornerShape(12.dp)   // small inline buttons
    /**
     * A 40.dp tall pill gets 20.dp corners, so its ends stay semicircles at any size.
     */
    val pill = RoundedCornerShape(50)   // 50 percent of the shorter side
}

/** Corner radii, for shapes built at the call site. */
object TalvitiaRadius {
    val card = 20.dp
}
