/*
 * Compose building blocks for screens that show sensitive or still-loading data. SecretField keeps
 * its own reveal state and a restartable timer that hides the value again. SecureWindow sets a
 * window flag for as long as it stays in composition, finding the window through findActivity.
 * SkeletonCard lays out rows of SkeletonBlock bars whose shared alpha animation makes them pulse.
 * LoadErrorCard wraps StateBlock with fixed error styling.
 */
package io.talvitia.wallet.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.talvitia.wallet.R
import io.talvitia.wallet.ui.anim.rememberReduceMotion
import io.talvitia.wallet.ui.anim.tweenSpec
import io.talvitia.wallet.ui.briefError
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaShape
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType

import kotlinx.coroutines.delay

/**
 * 敏感值展示：默认马赛克，短时揭示，超时自动隐藏。
 * 揭示后的自动隐藏由 [autoHideMillis] 负责，计时在揭示后才起。
 *
 * @param value 敏感文本；[content] 为空时作默认一行渲染，非空时整块自定义。
 * @param content 揭示后的自定义内容。
 */
@Composable
fun SecretField(
    value: String,
    label: String,
    modifier: Modifier = Modifier,
    autoHideMillis: Long = 30_000L,
    onAction: (() -> Unit)? = null,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // Both flags are remembered only while the field stays in composition, so leaving and
    // returning starts it hidden.
    var revealed by remember { mutableStateOf(false) }
    var revealCount by remember { mutableStateOf(0) }
    // Any change to a key cancels the running delay and relaunches. Hiding therefore drops the
    // pending timer, and each reveal gets a full countdown: reveal at 0s, hide at 10s, reveal at
    // 12s, and the value hides at 42s, not 30s. autoHideMillis is not a key, so a new value only
    // takes effect at the next launch.
    LaunchedEffect(revealed, revealCount) {
        if (revealed) {
            delay(autoHideMillis)
            revealed = false
        }
    }
    Column(modifier) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                label,
                Modifier.weight(1f),
                style = TalvitiaType.caption,
                color = TalvitiaColors.inkSub,
            )
            if (revealed) {
                // The share action is reachable only while the value is revealed, and only when a
                // callback was given.
                if (onAction != null) { TextButton(onClick = { onAction() }) { Text("分享") } }
                TextButton(onClick = { revealed = false }) { Text("隐藏") }
            } else {
                // Bumping revealCount alongside revealed makes every press change the effect keys,
                // which restarts the timer.
                TextButton(onClick = { revealed = true; revealCount++ }) { Text("显示") }
            }
        }
        Spacer(Modifier.height(TalvitiaSpace.tight))
        SurfaceCard(contentPadding = PaddingValues(TalvitiaSpace.row)) {
            if (revealed) {
                // A custom content block replaces the default line entirely, so value is not drawn
                // by this branch.
                if (content != null) content() else {
                    // 默认一行：整宽等宽字体显示原文。
                    Text(value, Modifier.fillMaxWidth(), style = TalvitiaType.monoStrong)
                }
            } else {
                // The mask is always 24 dots, whatever the length of value.
                Text(("•").repeat(24), style = TalvitiaType.monoStrong, color = TalvitiaColors.inkSub)
            }
        }
    }
}

// Activity 上下文（window 防截屏用）：沿 baseContext 向上找 Activity，找不到返回 null。
private fun Context.findActivity(): Activity? =
    when (val c = this) {
        is Activity -> c
        is ContextWrapper -> c.baseContext.findActivity()
        else -> null
    }

/**
 * 敏感屏置 FLAG_SECURE：截图 / 录屏 / 切最近任务预览均为黑。默认开；
 * 传 false 时不设置标志。
 */
@Composable
fun SecureWindow(secure: Boolean = true) {
    val view = LocalView.current
    DisposableEffect(view, secure) {
        // With no Activity in the wrapper chain, window is null and the else branch registers an
        // empty disposer.
        val window = view.context.findActivity()?.window
        if (window != null && secure) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            // The flag is cleared when secure turns false, when the view changes, or when this
            // leaves composition.
            onDispose { window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
        } else {
            onDispose { }
        }
    }
}

/**
 * 小型加载骨架块：浅色圆角条 + 缓慢呼吸闪烁（700ms 往返），提示"正在加载这一块"。
 * 仅色/alpha 过渡（不触 layout）；减弱动效时动画时长为 0。
 */
@Composable
fun SkeletonBlock(modifier: Modifier = Modifier, height: Dp = 14.dp) {
    val reduceMotion = rememberReduceMotion()
    // alpha swings between 0.35 and 0.85 and back, forever. With reduced motion the duration is 0,
    // so it jumps between the two ends.
    val alpha by rememberInfiniteTransition(label = "skeleton")
        .animateFloat(
            initialValue = 0.35f,
            targetValue = 0.85f,
            animationSpec = infiniteRepeatable(animation = tweenSpec(if (reduceMotion) 0 else 700), repeatMode = RepeatMode.Reverse),
            label = "skeletonAlpha",
        )
    // The caller's modifier comes first, so a weight or width it carries sets the bar's width.
    // Only the height is set here. The fill alpha is 0.11 × alpha, which runs from about 0.0385 to
    // 0.0935.
    Spacer(
        modifier
            .clip(TalvitiaShape.pill)
            .background(TalvitiaColors.inkSub.copy(alpha = 0.11f * alpha))
            .height(height),
    )
}

/** 列表型加载骨架卡：[rows] 行各带两块条，作加载占位。 */
@Composable
fun SkeletonCard(rows: Int = 3) {
    SurfaceCard(contentPadding = PaddingValues(TalvitiaSpace.card)) {
        Column(verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.row)) {
            // A rows value of zero or less draws no rows, leaving an empty padded card.
            repeat(rows) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline), verticalAlignment = Alignment.Top) {
                    // The 2:1 weights split the width left after the inline gap into two thirds
                    // and one third.
                    SkeletonBlock(Modifier.weight(2f))
                    SkeletonBlock(Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * 统一"加载失败"面板：原始错误经 [briefError] 简化后展示，给重试。
 */
@Composable
fun LoadErrorCard(text: String, onRetry: () -> Unit) {
    // Zero padding leaves all spacing inside the card to StateBlock.
    SurfaceCard(contentPadding = PaddingValues(0.dp)) {
        // The user sees only briefError's shortened form of text, never the raw string.
        StateBlock(
            iconRes = R.drawable.ic_close,
            title = "加载失败",
            body = briefError(text),
            actionText = "重试",
            onAction = onRetry,
            accent = TalvitiaColors.danger,
            accentBg = TalvitiaColors.dangerSoft,
        )
    }
}
