package io.talvitia.wallet.ui.anim

import androidx.compose.animation.core.CubicBezierEasing

/**
 * Shared animation durations (ms) and easing curves.
 */
object Motion {
    const val MICRO = 120
    const val STANDARD = 260
    const val SLOW = 420

    /**
     * Starts fast and settles slowly, which suits elements entering the screen.
     */
    val decelerate = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1f)

    /**
     * Starts slowly and ends fast, which suits elements leaving the screen.
     */
    val accelerate = CubicBezierEasing(0.3f, 0f, 0.8f, 0.15f)

    val standard = CubicBezierEasing(0.2f, 0f, 0f, 1f)

    /** Per-item stagger offset. */
    const val STAGGER = 40
    const val STAGGER_TAIL = 3
}
