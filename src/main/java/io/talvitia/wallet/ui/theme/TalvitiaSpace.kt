package io.talvitia.wallet.ui.theme

import androidx.compose.ui.unit.dp

/** spacing scale — `--s-*`. no ad-hoc 13dp / 7dp. */
object TalvitiaSpace {
    /**
     * Page and Section are both 20dp but are separate tokens, so changing one leaves the other
     * alone.
     */
    val Page      = 20.dp   // main+nav horizontal gutter, modal padding
    val Card      = 16.dp   // card internal padding
    val Section   = 20.dp   // labeled-section inter-card gap
    val Block     = 28.dp   // loose inter-block gap (amount→apply, hub rows)
    val Row       = 12.dp   // standard stack gap (kv rows, form fields, list)
    val Inline    = 8.dp    // chip/pill gap
    val Tight     = 4.dp    // icon text-gap, fine gap
    val FieldGap  = 16.dp   // form stack gap (field↔field)

    /**
     * Minimum height for any tappable element; smaller icons should still be padded out to this.
     */
    val TouchMin  = 48.dp   // ≥48dp touch height (a11y)
    val Bullet    = 40.dp   // contact avatar token
    val BarButton = 36.dp   // app-bar circular back button
    val MaxContent = 560.dp // readable-content max width
}
