package io.talvitia.wallet.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Talvitia brand palette; [dark] tells which theme the tokens belong to.
 */
data class TalvitiaPalette(
    val dark: Boolean,

    // Surfaces
    val bg: Color,
    val surface: Color,
    val cardSoft: Color,
    val surfaceSunken: Color,
    val hairline: Color,
    val divider: Color,
    val border: Color,
    val borderFocus: Color,

    // Text
    val ink: Color,
    val inkSub: Color,
    val inkFaint: Color,

    // Brand
    val brand: Color,
    val brandDeep: Color,
    val brandSoft: Color,
    val brandBright: Color,

    // Hero
    val heroGradient: List<Color>,
    val heroAccent: List<Color>,
    val onHero: Color,
    val onHeroSub: Color,

    // Glass
    val glass: Color,
    val glassTint: Color,
    val glassFallback: Color,

    // Glass panels
    val glassPanel: Color,
    val glassPanelSoft: Color,
    val glassPanelBorder: Color,
    val glassOverlay: Color,

    // Status
    val accent: Color,
    val accentSoft: Color,
    val danger: Color,
    val dangerSoft: Color,
    val success: Color,
    val successSoft: Color,

    // Background orbs
    val orb1: Color,
    val orb2: Color,
    val orb3: Color,
)
