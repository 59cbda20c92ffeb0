/*
 * Builds the haze blur style for glass bars from the palette TalvitiaColors currently holds.
 */
package io.talvitia.wallet.ui.theme

import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint

/**
 * 浮签 · token（Compose 侧）—— 液态玻璃 haze 样式。
 *
 * 本对象给出模糊半径/降噪/半透明灌色。
 */
object TalvitiaGlass {
    /**
     * Colours are read on each call, so call again after TalvitiaColors.apply to get the new
     * palette's style.
     */
    fun barStyle(): HazeStyle = HazeStyle(
        blurRadius = 28.dp,
        noiseFactor = 0.02f,
        backgroundColor = TalvitiaColors.glass,
        tint = HazeTint(TalvitiaColors.glassTint),
        fallbackTint = HazeTint(TalvitiaColors.glassFallback),
    )
}
