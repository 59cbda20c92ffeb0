package io.talvitia.wallet.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Talvitia brand palette; [dark] tells which theme the tokens belong to.
 */
data class TalvitiaPalette(
    val dark: Boolean,

    // Surfaces
    val Bg: Color,
    val Surface: Color,
    val CardSoft: Color,
    val SurfaceSunken: Color,
    val Hairline: Color,
    val Divider: Color,
    val Border: Color,
    val BorderFocus: Color,

    // Text
    val Ink: Color,
    val InkSub: Color,
    val InkFaint: Color,

    // Brand
    val Brand: Color,
    val BrandDeep: Color,
    val BrandSoft: Color,
    val BrandBright: Color,

    // Hero
    val HeroGradient: List<Color>,
    val HeroAccent: List<Color>,
    val OnHero: Color,
    val OnHeroSub: Color,

    // Glass
    val Glass: Color,
    val GlassTint: Color,
    val GlassFallback: Color,

    // Glass panels
    val GlassPanel: Color,
    val GlassPanelSoft: Color,
    val GlassPanelBorder: Color,
    val GlassOverlay: Color,

    // Status
    val Accent: Color,
    val AccentSoft: Color,
    val Danger: Color,
    val DangerSoft: Color,
    val Success: Color,
    val SuccessSoft: Color,

    // Background orbs
    val Orb1: Color,
    val Orb2: Color,
    val Orb3: Color,
)
