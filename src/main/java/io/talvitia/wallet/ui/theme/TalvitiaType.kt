package io.talvitia.wallet.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * TALVITIA type scale — `--t-*`. Every `sp`-level font/line-height literal in the spec; no
 * ad-hoc `.sp` in UI. Font FAMILY is `FontFamily.Default` (system) except for the
 * monospace variants. FEATURE TOGGLES: `tnum` for money/JP-hero, none for Latin body.
 */
object TalvitiaType {
    // ── scale roles ────────────────────────────────────────────────────
    val display = TextStyle(   // JP-mode yen-amount hero
        fontSize = 38.sp, fontWeight = FontWeight.ExtraBold,
        fontFeatureSettings = "tnum", letterSpacing = (-0.02).em, lineHeight = 46.sp
    )
    /**
     * -0.01em at 20sp tightens each character by about 0.2sp.
     */
    val title = TextStyle(     // screen-title
        fontSize = 20.sp, fontWeight = FontWeight.Bold,
        letterSpacing = (-0.01).em, lineHeight = 29.sp
    )
    val h1 = TextStyle(        // page heading inside the content
        fontSize = 26.sp, fontWeight = FontWeight.Bold,
        letterSpacing = (-0.01).em, lineHeight = 34.sp
    )
    val section = TextStyle(   // top-bar title, section heading
        fontSize = 17.sp, fontWeight = FontWeight.Bold, lineHeight = 24.sp
    )
    val subtitle = TextStyle(  // card sub-heading (upload options)
        fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp
    )
    /**
     * 17/25 gives about 1.47× line height, close to the body ratio.
     */
    val headline = TextStyle(  // big primary CTA labels, success message
        fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 25.sp
    )
    /**
     * Same size and line height as body, differing only in weight, so mixing the two on one line
     * keeps baselines aligned.
     */
    val bodyStrong = TextStyle( // hub-title, amt, empty-title
        fontSize = 15.sp, fontWeight = FontWeight.Bold, lineHeight = 23.sp
    )
    /**
     * 15/23 is about 1.53× line height; body roles below keep near 1.5× (14/21, 13/20, 12/18).
     */
    val body = TextStyle(      // primary body, SummaryRow values
        fontSize = 15.sp, fontWeight = FontWeight.Normal, lineHeight = 23.sp
    )
    val bodyEmph = TextStyle(  // emphasized body (file name)
        fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 23.sp
    )
    val callout = TextStyle(   // secondary body / caption
        fontSize = 14.sp, fontWeight = FontWeight.Normal, lineHeight = 21.sp
    )
    val bodySmall = callout    // secondary body under its other name
    /**
     * Shares 13/20 with captionStrong and mono, so these can sit side by side in a row without
     * changing its height.
     */
    val caption = TextStyle(   // denser caption, fineprint, swatch label
        fontSize = 13.sp, fontWeight = FontWeight.Normal, lineHeight = 20.sp
    )
    val footnote = caption     // fineprint under its other name
    val captionStrong = TextStyle( // hub-sub, toggle detail
        fontSize = 13.sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp
    )
    /**
     * Same 12/18 as label; label adds only weight and tracking.
     */
    val micro = TextStyle(     // meta / microcopy (diminishing text)
        fontSize = 12.sp, fontWeight = FontWeight.Normal, lineHeight = 18.sp
    )
    /**
     * +0.08em at 12sp adds about 0.96sp between characters.
     */
    val label = TextStyle(     // slabel — 12 / weight 800 / +0.08em
        fontSize = 12.sp, fontWeight = FontWeight.ExtraBold,
        letterSpacing = 0.08.em, lineHeight = 18.sp
    )

    // ── monospace / numeric variants ──────────────────────────────────
    /** kv-val / mno — tx hashes, btc amounts, truncated addrs. monospace font. */
    val mono = TextStyle(
        fontSize = 13.sp, fontFamily = FontFamily.Monospace,
        lineHeight = 20.sp
    )
    /** small monospace meta (ids under a row) */
    val monoMicro = TextStyle(
        fontSize = 12.sp, fontFamily = FontFamily.Monospace,
        lineHeight = 18.sp
    )
    /** addr/txhash row under a mono label */
    val monoStrong = TextStyle(
        fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace,
        lineHeight = 21.sp
    )
    /** kv value + mono amount (balance breakdown, fiat approx) — `--t-money`: 14/500 + tnum */
    val money = TextStyle(
        fontSize = 14.sp, fontWeight = FontWeight.Medium,
        fontFeatureSettings = "tnum", lineHeight = 19.sp
    )
    /** SendConfirm kv-val tabular value — monospace font with stable digit widths */
    val code = TextStyle(
        fontSize = 13.sp, fontFamily = FontFamily.Monospace,
        fontFeatureSettings = "tnum", lineHeight = 20.sp
    )
    /** bottom-nav label — `--t-nav-label`: 12sp, center-aligned, no font padding */
    val navLabel = TextStyle(
        fontSize = 12.sp, lineHeight = 14.sp,
        platformStyle = androidx.compose.ui.text.PlatformTextStyle(includeFontPadding = false),
        lineHeightStyle = androidx.compose.ui.text.style.LineHeightStyle(
            alignment = androidx.compose.ui.text.style.LineHeightStyle.Alignment.Center,
            trim = androidx.compose.ui.text.style.LineHeightStyle.Trim.Both
        )
    )
}

/** Serif family for page headings: the system serif. */
val TalvitiaSerif: FontFamily = FontFamily.Serif
