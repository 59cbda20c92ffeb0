package io.talvitia.wallet.ui.theme

import androidx.compose.ui.unit.dp

/** spacing scale — `--s-*`. no ad-hoc 13dp / 7dp. */
object TalvitiaSpace {
    /**
     * page and section are both 20dp but are separate tokens, so changing one leaves the other
     * alone.
     */
    val page      = 20.dp   // main+nav horizontal gutter, modal padding
    val card      = 16.dp   // card internal padding
    val section   = 20.dp   // labeled-section inter-card gap
    val block     = 28.dp   // loose inter-block gap (amount→apply, hub rows)
    val row       = 12.dp   // standard stack gap (kv rows, form fields, list)
    val inline    = 8.dp    // chip/pill gap
    val tight     = 4.dp    // icon text-gap, fine gap
    val fieldGap  = 16.dp   // form stack gap (field↔field)
    val related   = 8.dp    // gap inside one group (title↔hint, option rows)
    val control   = 8.dp    // gap between side-by-side controls
    val hairline  = 1.dp    // thinnest padding (compact buttons, list footers)
    val iconTextGap = tight // icon↔text gap

    /**
     * Minimum height for any tappable element; smaller icons should still be padded out to this.
     */
    val touchMin  = 48.dp   // ≥48dp touch height (a11y)
    val bullet    = 40.dp   // contact avatar token
    val barButton = 36.dp   // app-bar circular back button
    val maxContent = 560.dp // readable-content max width
}
