/*
 * Defines a light and a dark TalvitiaPalette, turns each into a Material 3 ColorScheme once at
 * load, and supplies a composable theme that picks both by the system dark-mode setting.
 * TalvitiaTheme pushes the chosen palette into the shared TalvitiaColors state, then wraps content
 * in MaterialTheme with the matching scheme and TalvitiaShapes. The elevSoft modifier reads
 * TalvitiaColors.isDark directly rather than taking a parameter. Its result therefore depends on
 * what TalvitiaColors holds at the moment the modifier chain is built.
 */
package io.talvitia.wallet.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Palette used when the system is in light mode. */
val LightPalette: TalvitiaPalette = TalvitiaPalette(
    false,
    Color(0xFFE7EDF8),
    Color(0xFFFFFFFF),
    Color(0x99FFFFFF),
    Color(0x14142850),
    Color(0x24142850),
    Color(0x1A142850),
    Color(0x38142850),
    Color(0x3D0B7FE0),
    Color(0xFF0A1020),
    Color(0xFF41506B),
    Color(0xFF6D7C96),
    Color(0xFF0B7FE0),
    Color(0xFF0A5CAE),
    Color(0x240B7FE0),
    Color(0xFF2FA8FF),
    listOf(Color(0xDB095AA6), Color(0xBD0B7FE0)),
    listOf(Color(0xFF0B7FE0), Color(0xFF2FA8FF), Color(0xFF4FC3F7)),
    Color(0xFFFFFFFF),
    Color(0xE6FFFFFF),
    Color(0x73FFFFFF),
    Color(0x40FFFFFF),
    Color(0xE0FFFFFF),
    Color(0x8CFFFFFF),
    Color(0x66FFFFFF),
    Color(0xC7FFFFFF),
    Color(0xF7FFFFFF),
    Color(0xFFA95F0C),
    Color(0xFFFBEBD5),
    Color(0xFFB2311D),
    Color(0xFFF7DDD7),
    Color(0xFF0D6F3A),
    Color(0xFFDEF1E7),
    Color(0xFF8EC8FF),
    Color(0xFFC3B2FF),
    Color(0xFF8FE9D3),
)

/** Palette used when the system is in dark mode. */
val DarkPalette: TalvitiaPalette = TalvitiaPalette(
    true,
    Color(0xFF0A0E16),
    Color(0xFF141A24),
    Color(0x0DFFFFFF),
    Color(0x14FFFFFF),
    Color(0x24FFFFFF),
    Color(0x1AFFFFFF),
    Color(0x38FFFFFF),
    Color(0x664FA9F8),
    Color(0xFFF4F7FB),
    Color(0xFFB9C4D6),
    Color(0xFF7E8BA1),
    Color(0xFF4FA9F8),
    Color(0xFF9CCDF9),
    Color(0x294FA9F8),
    Color(0xFF7CC4FF),
    listOf(Color(0xD912365A), Color(0xAD1D6CB8)),
    listOf(Color(0xFF2F87D6), Color(0xFF4FA9F8), Color(0xFF7CC4FF)),
    Color(0xFFFFFFFF),
    Color(0xE6FFFFFF),
    Color(0x14FFFFFF),
    Color(0x0FFFFFFF),
    Color(0xE60A0E16),
    Color(0x12FFFFFF),
    Color(0x0DFFFFFF),
    Color(0x24FFFFFF),
    Color(0xF5161D28),
    Color(0xFFF0A83C),
    Color(0x2EF0A83C),
    Color(0xFFF2684F),
    Color(0x2EF2684F),
    Color(0xFF3ECF7A),
    Color(0x2E3ECF7A),
    Color(0xFF1D4ED8),
    Color(0xFF6D28D9),
    Color(0xFF0E7490),
)

/**
 * The light flag alone picks lightColorScheme or darkColorScheme, whatever the palette's own data
 * says, so callers must pass a matching pair. In the light branch every surfaceContainer level
 * except the highest reuses p.surface, and the on-colors for primary, secondary and error are
 * plain white. The dark branch instead uses fixed literal colors for most of the container ladder,
 * surfaceBright and surfaceDim, and dark on-colors. Its onSecondaryContainer is p.accent where the
 * light branch uses p.ink.
 */
private fun schemeFrom(p: TalvitiaPalette, light: Boolean): ColorScheme =
    if (light) lightColorScheme(
        primary = p.brand,
        onPrimary = Color.White,
        primaryContainer = p.brandSoft,
        onPrimaryContainer = p.brandDeep,
        secondary = p.accent,
        onSecondary = Color.White,
        secondaryContainer = p.accentSoft,
        onSecondaryContainer = p.ink,
        tertiary = p.brandDeep,
        background = p.bg,
        onBackground = p.ink,
        surface = p.surface,
        onSurface = p.ink,
        surfaceVariant = p.surfaceSunken,
        onSurfaceVariant = p.inkSub,
        inverseSurface = p.ink,
        inverseOnSurface = p.bg,
        surfaceContainerLowest = p.surface,
        surfaceContainerLow = p.surface,
        surfaceContainer = p.surface,
        surfaceContainerHigh = p.surface,
        surfaceContainerHighest = p.cardSoft,
        surfaceBright = p.surface,
        surfaceDim = p.bg,
        error = p.danger,
        onError = Color.White,
        errorContainer = p.dangerSoft,
        onErrorContainer = p.danger,
        outline = p.border,
        outlineVariant = p.hairline,
        scrim = Color(0x66101418),
    ) else darkColorScheme(
        primary = p.brand,
        onPrimary = Color(0xFF07131F),
        primaryContainer = p.brandSoft,
        onPrimaryContainer = p.brandDeep,
        secondary = p.accent,
        onSecondary = Color(0xFF1F1503),
        secondaryContainer = p.accentSoft,
        onSecondaryContainer = p.accent,
        tertiary = p.brandDeep,
        background = p.bg,
        onBackground = p.ink,
        surface = p.surface,
        onSurface = p.ink,
        surfaceVariant = p.surfaceSunken,
        onSurfaceVariant = p.inkSub,
        inverseSurface = p.ink,
        inverseOnSurface = p.bg,
        surfaceContainerLowest = Color(0xFF0C111A),
        surfaceContainerLow = p.surface,
        surfaceContainer = p.surface,
        surfaceContainerHigh = Color(0xFF1A212C),
        surfaceContainerHighest = Color(0xFF202836),
        surfaceBright = Color(0xFF2A3342),
        surfaceDim = Color(0xFF070A10),
        error = p.danger,
        onError = Color(0xFF2A0A04),
        errorContainer = p.dangerSoft,
        onErrorContainer = p.danger,
        outline = p.border,
        outlineVariant = p.hairline,
        scrim = Color(0x99000000),
    )

/**
 * extraSmall and small share the menu shape. large is a literal 20dp corner rather than a
 * TalvitiaShape value.
 */
private val TalvitiaShapes: Shapes = Shapes(
    extraSmall = TalvitiaShape.menu,
    small = TalvitiaShape.menu,
    medium = TalvitiaShape.block,
    large = RoundedCornerShape(20.dp),
    extraLarge = TalvitiaShape.dialog,
)

/**
 * Both schemes are built once at file load, so recomposing TalvitiaTheme never rebuilds them.
 */
private val LightScheme: ColorScheme = schemeFrom(LightPalette, true)

/**
 * The second argument is the light flag, so false here selects the darkColorScheme branch:
 * schemeFrom(DarkPalette, false) yields a dark scheme built from DarkPalette's roles.
 */
private val DarkScheme: ColorScheme = schemeFrom(DarkPalette, false)

/** Soft drop shadow, only in light mode. */
fun Modifier.elevSoft(shape: Shape = TalvitiaShape.card, elevation: Dp = TalvitiaElev.card): Modifier =
    if (!TalvitiaColors.isDark) {
        // The ambient and spot colors are fixed and do not come from the palette. In dark mode the
        // receiver is returned untouched, so no shadow layer is added at all.
        shadow(elevation = elevation, shape = shape,
            ambientColor = Color(0x140B1F3A), spotColor = Color(0x1F0B1F3A))
    } else this

/**
 * Both the palette and the Material scheme follow the single `dark` value read here, so a change
 * in system mode swaps them together on the next recomposition.
 */
@Composable
fun TalvitiaTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme reads the current configuration, so a system mode change recomposes this
    // function with the new value.
    val dark = isSystemInDarkTheme()
    // Both palettes are top-level vals, so this yields the same instance every time for a given
    // mode. The remember key below therefore changes only when the mode flips, not on every
    // recomposition.
    val palette = if (dark) DarkPalette else LightPalette
    // TalvitiaColors.apply runs only when the palette changes, and it runs before MaterialTheme
    // composes the content below.
    remember(palette) { TalvitiaColors.apply(palette); palette }
    // The color scheme is chosen by the same `dark` flag as the palette, so Material components
    // match TalvitiaColors.
    MaterialTheme(
        colorScheme = if (dark) DarkScheme else LightScheme,
        shapes = TalvitiaShapes,
        content = content,
    )
}
