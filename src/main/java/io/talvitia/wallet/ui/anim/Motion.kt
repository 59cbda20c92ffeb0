/*
 * Defines the app's shared motion vocabulary: duration and easing constants, typed tween and
 * spring factories, and composable helpers that drive an Animatable or build Compose enter and
 * exit transitions. The composable helpers hold an Animatable in remember and start it from a
 * LaunchedEffect keyed on their input. They return either its current value or a graphicsLayer
 * modifier built from it, so the caller updates each frame. The animated helpers check
 * rememberReduceMotion or take a reduce flag, and then snap to the end state or use zero-length or
 * no transitions.
 */
package io.talvitia.wallet.ui.anim

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.delay
import androidx.compose.animation.core.CubicBezierEasing

/**
 * Shared animation durations (ms) and easing curves.
 */
object Motion {
    /**
     * Short duration, used for press-scale tweens and for most exit fades, which run quicker than
     * entrances.
     */
    const val MICRO = 120
    const val STANDARD = 260
    /**
     * Default duration for animatedFraction and animatedLong value changes.
     */
    const val SLOW = 420

    /**
     * Fast start and slow settle, used for entering content and value growth.
     */
    val decelerate = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1f)

    /**
     * Slow start and fast finish, used for exits so that leaving content clears quickly.
     */
    val accelerate = CubicBezierEasing(0.3f, 0f, 0.8f, 0.15f)

    /**
     * Default easing of every tween factory below.
     */
    val standard = CubicBezierEasing(0.2f, 0f, 0f, 1f)

    /** Per-item stagger offset. */
    const val STAGGER = 40
    /**
     * Caps the stagger index in enterFade, so every item past the third waits 3 * 40 = 120 ms;
     * popIn does not apply this cap.
     */
    const val STAGGER_TAIL = 3
}

/**
 * Motion & micro-interaction toolkit: typed tween/spring specs, press scale, entrance and
 * reveal effects and screen transitions, built on the easings of [Motion].
 *
 * Reduce Motion (Settings.Global animator_duration_scale == 0) snaps motion to the final state.
 */

// ── Typed spec factories (avoid verbose `tween<X>(…)` at every call site) ────
fun tweenMs(durationMillis: Int, easing: Easing = Motion.standard): FiniteAnimationSpec<Float> =
    tween<Float>(durationMillis, easing = easing)

/**
 * The same tween as tweenMs, but typed as TweenSpec for APIs that need the concrete spec type.
 */
fun tweenSpec(durationMillis: Int, easing: Easing = Motion.standard): TweenSpec<Float> =
    tween<Float>(durationMillis, easing = easing)

fun tweenOffset(durationMillis: Int, easing: Easing = Motion.standard): FiniteAnimationSpec<IntOffset> =
    tween<IntOffset>(durationMillis, easing = easing)

fun tweenSize(durationMillis: Int, easing: Easing = Motion.standard): FiniteAnimationSpec<IntSize> =
    tween<IntSize>(durationMillis, easing = easing)

fun tweenColor(durationMillis: Int, easing: Easing = Motion.standard): TweenSpec<Color> =
    tween<Color>(durationMillis, easing = easing)

/** Spring with the given [damping] ratio; under [reduce] it snaps instead. */
fun springFloat(damping: Float = 0.45f, reduce: Boolean = false): FiniteAnimationSpec<Float> =
    if (reduce) tween(durationMillis = 0) // snap, never bounce, under Reduce Motion
    else spring(dampingRatio = damping, stiffness = androidx.compose.animation.core.Spring.StiffnessLow)

// ── Press scale ──────────────────────────────────────────────────────────────
@Composable
fun MutableInteractionSource.isPressedNow(): Boolean = this.collectIsPressedAsState().value

/**
 * Returns an interaction source to hand to a clickable, plus the current scale to apply through
 * scaleOf.
 */
@Composable
fun rememberPressScale(pressed: Float = 0.97f): Pair<MutableInteractionSource, Float> {
    val src = remember { MutableInteractionSource() }
    val isPressed by src.collectIsPressedAsState()
    val reduce = rememberReduceMotion()
    val scale = remember { Animatable(1f) }
    // Keyed on press state and reduce, so each change cancels the running tween and restarts from
    // the current scale; under reduce motion the target is always 1.
    LaunchedEffect(isPressed, reduce) {
        val target = if (isPressed && !reduce) pressed else 1f
        if (reduce) scale.snapTo(target) else scale.animateTo(target, tweenMs(Motion.MICRO, Motion.standard))
    }
    return src to scale.value
}

/**
 * Scales in the draw layer, so layout size and neighbours are unaffected.
 */
fun Modifier.scaleOf(scale: Float): Modifier = this.graphicsLayer { scaleX = scale; scaleY = scale }

// ── Entrance: fade + small rise, decelerate ──────────────────────────────────
@Composable
fun Modifier.enterFade(index: Int = 0): Modifier {
    val reduce = rememberReduceMotion()
    // Saved across recreation, so an item that has already faded in does not replay its entrance.
    var played by rememberSaveable { mutableStateOf(false) }
    val anim = remember { Animatable(if (reduce || played) 1f else 0f) }
    LaunchedEffect(Unit) {
        if (reduce || played) return@LaunchedEffect
        // Marked before the delay, so leaving mid-animation still counts as played and the
        // restored item starts fully visible.
        played = true
        // Index 1 waits 40 ms, index 2 waits 80 ms, and index 7 is capped to 120 ms.
        if (index > 0) delay((index.coerceAtMost(Motion.STAGGER_TAIL) * Motion.STAGGER).toLong())
        anim.animateTo(1f, tweenMs(Motion.STANDARD, Motion.decelerate))
    }
    val t = anim.value
    // At t = 0 the content is transparent and 16 px lower, and both values settle together at t =
    // 1.
    return graphicsLayer { alpha = t; translationY = (1f - t) * 16f }
}

// ── Modal-card pop-in: scale 0.72 -> 1, spring ───────────────────────────────
@Composable
fun Modifier.popIn(index: Int = 0): Modifier {
    val reduce = rememberReduceMotion()
    val anim = remember { Animatable(if (reduce) 1f else 0.72f) }
    LaunchedEffect(Unit) {
        if (reduce) return@LaunchedEffect
        // Half the per-item stagger with no cap: index 3 waits 60 ms and index 10 waits 200 ms.
        if (index > 0) delay(((index * Motion.STAGGER) / 2).toLong())
        anim.animateTo(1f, springFloat())
    }
    val t = anim.value
    // Maps the scale range 0.72..1 onto alpha 0..1, so t = 0.86 gives alpha 0.5.
    return graphicsLayer { scaleX = t; scaleY = t; alpha = ((t - 0.72f) / 0.28f) }
}

// ── Reveal: fade + slight scale in when revealed, 120ms fade when it falls away ──
@Composable
fun RevealFade(visible: Boolean, content: @Composable () -> Unit) {
    val reduce = rememberReduceMotion()
    // Under reduce motion both sides become zero-length fades, so visibility still toggles.
    AnimatedVisibility(
        visible = visible,
        enter = if (reduce) fadeIn(tweenMs(0)) else fadeIn(tweenMs(Motion.STANDARD, Motion.decelerate)) + scaleIn(tweenMs(Motion.STANDARD, Motion.decelerate), initialScale = 0.98f),
        exit = fadeOut(tweenMs(if (reduce) 0 else Motion.MICRO, Motion.accelerate)),
    ) { content() }
}

// ── Card/row content swap: fade + vertical slide in, quick fade out ───────────
fun revealSwap(reduce: Boolean, enterUp: Boolean = true): ContentTransform {
    // With enterUp, new content starts half its own height below and rises; otherwise it starts
    // half above.
    val dir: (Int) -> Int = { h -> if (enterUp) h / 2 else -h / 2 }
    // clip = false lets content draw outside the container while its size animates.
    return ContentTransform(
        targetContentEnter = if (reduce) fadeIn(tweenMs(0)) else
            fadeIn(tweenMs(Motion.STANDARD, Motion.decelerate)) + slideInVertically(tweenOffset(Motion.STANDARD, Motion.decelerate), dir),
        initialContentExit = fadeOut(tweenMs(if (reduce) 0 else Motion.MICRO, Motion.accelerate)),
        sizeTransform = SizeTransform(clip = false),
    )
}

/** Re-trigger a press-feel bounce: a token value that changes scales the caller by 0.86 -> 1. */
@Composable
fun rememberBounce(trigger: Any?, reduce: Boolean = rememberReduceMotion()): Float {
    val anim = remember { Animatable(1f) }
    // The first run only records the trigger, so the initial composition does not bounce.
    val seen = remember { Ref<Any?>() }
    LaunchedEffect(trigger) {
        if (seen.v == null) { seen.v = trigger; return@LaunchedEffect }
        seen.v = trigger
        if (reduce) return@LaunchedEffect
        // Snapping first restarts every bounce from the same depth, even while a previous spring
        // is still running.
        anim.snapTo(0.86f)
        anim.animateTo(1f, springFloat())
    }
    return anim.value
}

/** Count / segmented-fill / bar-grow toward a target fraction [0,1]. */
@Composable
fun animatedFraction(target: Float, delayMillis: Int = 0, durationMillis: Int = Motion.SLOW): Float {
    val reduce = rememberReduceMotion()
    val anim = remember { Animatable(if (reduce) target.coerceIn(0f, 1f) else 0f) }
    // Each new target tweens from the current value, for example 0.3 to 0.8, after waiting
    // delayMillis again.
    LaunchedEffect(target, reduce) {
        if (reduce) { anim.snapTo(target.coerceIn(0f, 1f)); return@LaunchedEffect }
        if (delayMillis > 0) delay(delayMillis.toLong())
        anim.animateTo(target.coerceIn(0f, 1f), tweenMs(durationMillis, Motion.decelerate))
    }
    return anim.value
}

// ── Reduce Motion (Settings.Global animator_duration_scale == 0) ─────────────
@Composable
fun rememberReduceMotion(): Boolean {
    val ctx = LocalContext.current
    // Read once for as long as this call stays in composition, so a later change to the system
    // setting is not seen.
    return remember {
        runCatching {
            // A missing setting reads as 1f, meaning motion on, and a failed read also yields
            // false.
            android.provider.Settings.Global.getFloat(
                ctx.contentResolver,
                android.provider.Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) == 0f
        }.getOrDefault(false)
    }
}

// ── Screen transitions: push / pop / tab ─────────────────────────────────────
fun pushEnter(reduce: Boolean): EnterTransition = if (reduce) EnterTransition.None else
    slideInHorizontally(tweenOffset(Motion.STANDARD, Motion.decelerate)) { it / 4 } + fadeIn(tweenMs(Motion.STANDARD, Motion.decelerate))
/**
 * A push enters from a quarter width to the right and exits a quarter width to the left; the pop
 * pair mirrors it.
 */
fun pushExit(reduce: Boolean): ExitTransition = if (reduce) ExitTransition.None else
    slideOutHorizontally(tweenOffset(Motion.STANDARD, Motion.accelerate)) { -it / 4 } + fadeOut(tweenMs(Motion.STANDARD, Motion.accelerate))
fun popEnter(reduce: Boolean): EnterTransition = if (reduce) EnterTransition.None else
    slideInHorizontally(tweenOffset(Motion.STANDARD, Motion.decelerate)) { -it / 4 } + fadeIn(tweenMs(Motion.STANDARD, Motion.decelerate))
fun popExit(reduce: Boolean): ExitTransition = if (reduce) ExitTransition.None else
    slideOutHorizontally(tweenOffset(Motion.STANDARD, Motion.accelerate)) { it / 4 } + fadeOut(tweenMs(Motion.STANDARD, Motion.accelerate))
/**
 * The tab entrance rises from one twelfth of the height.
 */
fun tabEnter(reduce: Boolean): EnterTransition = if (reduce) EnterTransition.None else
    fadeIn(tweenMs(Motion.STANDARD, Motion.decelerate)) + slideInVertically(tweenOffset(Motion.STANDARD, Motion.decelerate)) { it / 12 }
fun tabExit(reduce: Boolean): ExitTransition = if (reduce) ExitTransition.None else
    fadeOut(tweenMs(Motion.MICRO, Motion.accelerate))

// Whole-screen transitions for the NavHost: tab ↔ tab fades through, deeper pages push and pop.
fun fadeThrough(reduce: Boolean): ContentTransform = ContentTransform(tabEnter(reduce), tabExit(reduce))
/**
 * Under reduce motion these pairs switch screens with no animation at all.
 */
fun hierarchicalPush(reduce: Boolean): ContentTransform = ContentTransform(pushEnter(reduce), pushExit(reduce))
fun hierarchicalPop(reduce: Boolean): ContentTransform = ContentTransform(popEnter(reduce), popExit(reduce))

// Toast entrance (top slide + fade) / exit
fun toastEnter(reduce: Boolean): EnterTransition = if (reduce) fadeIn(tweenMs(0)) else
    slideInVertically(tweenOffset(Motion.STANDARD, Motion.decelerate)) { -it / 2 } + fadeIn(tweenMs(Motion.STANDARD, Motion.decelerate))
/**
 * Unlike screen transitions, toasts keep a zero-length fade under reduce motion.
 */
fun toastExit(reduce: Boolean): ExitTransition = if (reduce) fadeOut(tweenMs(0)) else
    slideOutVertically(tweenOffset(Motion.MICRO, Motion.accelerate)) { -it / 2 } + fadeOut(tweenMs(Motion.MICRO, Motion.accelerate))

// ── Long value that animates from its previous target to the new one ──────────
@Composable
fun animatedLong(target: Long, durationMillis: Int = Motion.SLOW): Long {
    val reduce = rememberReduceMotion()
    val anim = remember { Animatable(1f) }
    // Both endpoints start at target and anim starts at 1, so the first frame shows target with no
    // count-up.
    val from = remember { mutableLongStateOf(target) }
    val to = remember { mutableLongStateOf(target) }
    LaunchedEffect(target) {
        if (target == to.longValue) return@LaunchedEffect
        if (reduce) { from.longValue = target; to.longValue = target; anim.snapTo(1f); return@LaunchedEffect }
        // Continues from the value on screen: at fraction 0.4 of a run from 0 to 1000 it shows
        // 400, so a new target of 2000 runs from 400.
        from.longValue = if (anim.value == 1f) to.longValue else lerpLong(from.longValue, to.longValue, anim.value)
        to.longValue = target
        anim.snapTo(0f)
        anim.animateTo(1f, tweenMs(durationMillis, Motion.standard))
    }
    return lerpLong(from.longValue, to.longValue, anim.value)
}

/**
 * Uses integer thousandths of the difference, for example 0 to 5000 at 0.5 gives 5000 / 1000 * 500
 * = 2500.
 */
fun lerpLong(from: Long, to: Long, fraction: Float): Long {
    if (from == to) return to
    if (fraction <= 0f) return from
    if (fraction >= 1f) return to
    val x = (fraction * 1000L).toLong().coerceIn(0L, 1000L)
    return from + ((to - from) / 1000L) * x
}

// Mutable holder that survives recomposition.
private class Ref<T>(var v: T? = null)
