/*
 * Shows a transient message banner over the app content: ToastHost draws the content, then
 * overlays a top-centred pill whenever the shared TalvitiaToast holds non-empty text. The same
 * instance from rememberTalvitiaToast has to be passed to ToastHost and also supplied through
 * LocalToast, so that toast() can reach it from descendants. Each message starts a timer keyed by
 * the toast's generation, which clears it after ToastDisplayMs. isError switches the border and
 * text to the danger colour.
 */
package io.talvitia.wallet.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.talvitia.wallet.ui.anim.rememberReduceMotion
import io.talvitia.wallet.ui.anim.toastEnter
import io.talvitia.wallet.ui.anim.toastExit
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaElev
import io.talvitia.wallet.ui.theme.TalvitiaShape
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType
import io.talvitia.wallet.ui.theme.elevSoft
import kotlinx.coroutines.delay

/**
 * Time a message stays visible before the auto-clear, 2600 ms, counted from when the effect for
 * its generation starts.
 */
private const val ToastDisplayMs = 2600L

/**
 * Static local with no usable default: reading it where nothing provides a value throws
 * IllegalStateException through error, so toast() only works below a provider.
 */
val LocalToast: ProvidableCompositionLocal<TalvitiaToast> = staticCompositionLocalOf {
    error("ToastHost 未挂载：请确认在 TalvitiaApp 内提供 LocalToast")
}

@Composable
fun rememberTalvitiaToast(): TalvitiaToast = remember { TalvitiaToast() }

@Composable
fun toast(): TalvitiaToast = LocalToast.current

@Composable
fun ToastHost(
    toast: TalvitiaToast,
    content: @Composable () -> Unit,
) {
    val reduceMotion = rememberReduceMotion()
    // Content is placed first, so the toast, drawn later in the same Box, sits on top of it.
    Box {
        content()
        val current = toast.text
        AnimatedVisibility(
            visible = current.isNotEmpty(),
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(horizontal = TalvitiaSpace.page)
                .padding(top = LocalBarTopPad.current),
            enter = toastEnter(reduceMotion),
            exit = toastExit(reduceMotion),
        ) {
            // 显示 ToastDisplayMs 后自动清除；新一代 toast 会重启此计时。
            val generation = toast.currentGeneration
            // Keyed only on generation, so a recomposition with the same generation keeps the
            // running timer instead of restarting it.
            LaunchedEffect(generation) {
                // The body can stay composed during the exit animation while the text is already
                // empty, so the timer is skipped then.
                if (current.isNotEmpty()) {
                    delay(ToastDisplayMs)
                    // The delay is cancelled when the generation changes, because LaunchedEffect
                    // restarts on a new key; the clear also applies only to the generation it
                    // was started for.
                    toast.clearIf(generation)
                }
            }
            val isError = toast.isError
            val shape = TalvitiaShape.pill
            Box(
                modifier = Modifier
                    .elevSoft(shape, TalvitiaElev.raised)
                    .clip(shape)
                    .background(TalvitiaColors.glassOverlay)
                    .border(
                        1.dp,
                        if (isError) TalvitiaColors.danger.copy(alpha = 0.5f) else TalvitiaColors.glassPanelBorder,
                        shape,
                    ),
            ) {
                // Long messages are cut after three lines.
                Text(
                    current,
                    color = if (isError) TalvitiaColors.danger else TalvitiaColors.ink,
                    style = TalvitiaType.bodyStrong,
                    textAlign = TextAlign.Center,
                    maxLines = 3,
                    modifier = Modifier.padding(
                        horizontal = TalvitiaSpace.card,
                        vertical = TalvitiaSpace.inline,
                    ),
                )
            }
        }
    }
}
