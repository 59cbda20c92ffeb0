package io.talvitia.wallet.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeEffect

/**
 * iOS liquid-glass surfaces. Translucent fills + a light border carry the structure; the
 * frosted BLUR is delivered by Haze (`HazeState` + `HazeStyle`), which samples the
 * [GlassBackground] content behind the bar. Light + dark share the SAME surface path —
 * only [TalvitiaColors] fills differ.
 */

/** Bottom-nav / app-bar surface: blur + hairline border + soft lift. */
fun Modifier.glassBar(state: HazeState, shape: Shape = RectangleShape): Modifier =
    elevSoft(shape, TalvitiaElev.bar)
        .clip(shape)
        .hazeEffect(state, TalvitiaGlass.barStyle())
        .border(1.dp, TalvitiaColors.glassPanelBorder, shape)

/** Card / hero / sheet surface — translucent panel + hairline; optional lift. */
fun Modifier.glassPanel(shape: Shape = TalvitiaShape.card, soft: Boolean = false, shadow: Boolean = true): Modifier {
    // soft only swaps the fill colour; shape, border and shadow follow the same path.
    val fill = if (soft) TalvitiaColors.glassPanelSoft else TalvitiaColors.glassPanel
    var m: Modifier = this
    // The lift is applied before clip, so the clip cannot cut off anything drawn outside the
    // shape.
    m = m.then(if (shadow) Modifier.elevSoft(shape) else Modifier)
    // The fill comes after clip so it follows the shape's rounded corners.
    m = m.clip(shape).background(fill)
    // The border is drawn last, on top of the fill, using the same shape as the clip.
    return m.border(1.dp, TalvitiaColors.glassPanelBorder, shape)
}

/**
 * The gentle full-bleed orb backdrop that gives glass something to refract. Orbs are radial
 * color washes (Compose `Brush.radialGradient`), dialed softer in dark mode.
 */
@Composable
fun GlassBackground(modifier: Modifier = Modifier) {
    val dark = TalvitiaColors.isDark
    // Dark mode uses lower orb alpha: 0.5 against 0.88 in light mode.
    val intensity = if (dark) 0.5f else 0.88f
    Box(modifier = modifier.fillMaxSize().background(TalvitiaColors.bg)) {
        // Negative offsets push this 260dp orb partly past the top-left edge, so only part of it
        // shows.
        GlassOrb(TalvitiaColors.orb1, 260.dp, (-60).dp, (-50).dp, intensity, Alignment.TopStart)
        // 0.95× gives alpha 0.836 in light mode and 0.475 in dark mode.
        GlassOrb(TalvitiaColors.orb2, 230.dp, 90.dp, 130.dp, intensity * 0.95f, Alignment.TopEnd)
        GlassOrb(TalvitiaColors.orb3, 250.dp, (-40).dp, 40.dp, intensity * 0.95f, Alignment.BottomStart)
    }
}

/**
 * The BoxScope receiver is needed so each orb can call align inside GlassBackground's Box.
 */
@Composable
private fun BoxScope.GlassOrb(
    color: Color, size: Dp, x: Dp, y: Dp, intensity: Float, align: Alignment,
) {
    // Unbounded blur lets the 48dp blur spread past the box edges. RoundedCornerShape(50) is a
    // circle. The gradient runs from the colour at alpha = intensity to transparent.
    Box(
        modifier = Modifier
            .align(align)
            .offset(x = x, y = y)
            .size(size)
            .blur(48.dp, BlurredEdgeTreatment.Unbounded)
            .background(Brush.radialGradient(listOf(color.copy(alpha = intensity), Color.Transparent)), RoundedCornerShape(50))
    )
}
