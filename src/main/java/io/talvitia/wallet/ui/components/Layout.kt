package io.talvitia.wallet.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.talvitia.wallet.R
import io.talvitia.wallet.ui.anim.enterFade
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaIconSize
import io.talvitia.wallet.ui.theme.TalvitiaShape
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType
import io.talvitia.wallet.ui.theme.glassPanel

/**
 * Room the floating top and bottom bars take (system bar + bar + gap), provided by the app shell.
 * Outside the shell there is no bar, only the section gap.
 */
val LocalBarTopPad: ProvidableCompositionLocal<Dp> = compositionLocalOf { TalvitiaSpace.section }
val LocalBarBottomPad: ProvidableCompositionLocal<Dp> = compositionLocalOf { TalvitiaSpace.section }

/** Page gutter, and the bars' room above and below unless [top]/[bottom] is false. */
@Composable
fun Modifier.pagePad(top: Boolean = true, bottom: Boolean = true): Modifier = padding(
    start = TalvitiaSpace.page,
    end = TalvitiaSpace.page,
    top = if (top) LocalBarTopPad.current else 0.dp,
    bottom = if (bottom) LocalBarBottomPad.current else 0.dp,
)

/** A page's content column, centred and no wider than readable text. */
@Composable
fun PageColumn(content: @Composable ColumnScope.() -> Unit) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier.widthIn(max = TalvitiaSpace.maxContent).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.row),
            content = content,
        )
    }
}

/**
 * A glass card. [highlight] edges it in the brand colour, [warning] in the danger colour; [flat]
 * drops the shadow, [soft] uses the softer fill, [compact] the smaller padding.
 */
@Composable
fun SurfaceCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues? = null,
    highlight: Boolean = false,
    warning: Boolean = false,
    flat: Boolean = false,
    soft: Boolean = false,
    compact: Boolean = false,
    title: String? = null,
    subtitle: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val edge = if (warning) TalvitiaColors.danger else if (highlight) TalvitiaColors.brand else null
    Column(
        modifier.fillMaxWidth().glassPanel(soft = soft, shadow = !flat)
            .then(if (edge != null) Modifier.border(1.dp, edge.copy(alpha = 0.5f), TalvitiaShape.card) else Modifier)
            .padding(contentPadding ?: PaddingValues(if (compact) TalvitiaSpace.row else TalvitiaSpace.card)),
    ) {
        if (title != null) Text(title, color = TalvitiaColors.ink, style = TalvitiaType.bodyStrong)
        if (subtitle != null) Text(subtitle, color = TalvitiaColors.inkSub, style = TalvitiaType.caption)
        if (title != null || subtitle != null) Spacer(Modifier.height(TalvitiaSpace.inline))
        content()
    }
}

/** Section heading with an optional line under it and an optional action at its end. */
@Composable
fun SectionHeader(title: String, subtitle: String? = null, trailing: (@Composable () -> Unit)? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = TalvitiaColors.ink, style = TalvitiaType.section)
            if (subtitle != null) Text(subtitle, color = TalvitiaColors.inkSub, style = TalvitiaType.caption)
        }
        trailing?.invoke()
    }
}

/** The section heading under the name some screens call. */
@Composable
fun SectionTitle(title: String) = SectionHeader(title)

@Composable
fun SurfaceDivider() = HorizontalDivider(color = TalvitiaColors.divider)

/** A drawable icon at a given size and tint. */
@Composable
fun TalvitiaIcon(icon: Int, contentDescription: String?, modifier: Modifier = Modifier, tint: Color, size: Dp) {
    Icon(painterResource(icon), contentDescription, modifier.size(size), tint = tint)
}

/** A round icon badge: [icon] in [color] on a [bg] wash. */
@Composable
fun IconBullet(icon: Int, color: Color, bg: Color) {
    Box(
        Modifier.size(TalvitiaSpace.bullet).clip(TalvitiaShape.pill).background(bg),
        contentAlignment = Alignment.Center,
    ) { TalvitiaIcon(icon, null, tint = color, size = TalvitiaIconSize.lg) }
}

/** A round avatar with the name's first letter. */
@Composable
fun AccountAvatar(name: String, size: Dp = TalvitiaSpace.bullet) {
    Box(
        Modifier.size(size).clip(TalvitiaShape.pill).background(TalvitiaColors.brandSoft),
        contentAlignment = Alignment.Center,
    ) { Text(name.take(1).uppercase(), color = TalvitiaColors.brandDeep, style = TalvitiaType.captionStrong) }
}

/** Label on the left, value on the right. */
@Composable
fun KeyValueRow(label: String, value: String, valueStyle: androidx.compose.ui.text.TextStyle = TalvitiaType.caption) {
    Row(Modifier.fillMaxWidth().padding(vertical = TalvitiaSpace.tight), verticalAlignment = Alignment.Top) {
        Text(label, color = TalvitiaColors.inkSub, style = TalvitiaType.caption)
        Spacer(Modifier.width(TalvitiaSpace.row))
        Text(value, Modifier.weight(1f), color = TalvitiaColors.ink, style = valueStyle, textAlign = TextAlign.End)
    }
}

/** The key/value row under the name the file-detail screens call. */
@Composable
fun DetailRow(label: String, value: String) = KeyValueRow(label, value)

/** Tone of a [StatusRow]'s dot. */
enum class TalvitiaStatus { NEUTRAL, WARN }

/** A status dot, a title and a line under it, and an optional action at the end. */
@Composable
fun StatusRow(status: TalvitiaStatus, title: String, subtitle: String, trailing: (@Composable () -> Unit)? = null) {
    Row(Modifier.fillMaxWidth().padding(vertical = TalvitiaSpace.tight), verticalAlignment = Alignment.CenterVertically) {
        val dot = if (status == TalvitiaStatus.WARN) TalvitiaColors.accent else TalvitiaColors.inkFaint
        Box(Modifier.size(TalvitiaSpace.inline).clip(TalvitiaShape.pill).background(dot))
        Spacer(Modifier.width(TalvitiaSpace.inline))
        Column(Modifier.weight(1f)) {
            Text(title, color = TalvitiaColors.ink, style = TalvitiaType.captionStrong)
            Text(subtitle, color = TalvitiaColors.inkSub, style = TalvitiaType.micro)
        }
        trailing?.invoke()
    }
}

/** A settings entry: icon bullet, title and line under it; the whole row opens [onClick]. */
@Composable
fun MenuEntryRow(
    icon: Int, title: String, subtitle: String, onClick: () -> Unit,
    iconBg: Color = TalvitiaColors.brandSoft, iconTint: Color = TalvitiaColors.brandDeep,
) {
    Row(
        Modifier.fillMaxWidth().clip(TalvitiaShape.tile).clickable(onClick = onClick).padding(vertical = TalvitiaSpace.inline),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconBullet(icon, iconTint, iconBg)
        Spacer(Modifier.width(TalvitiaSpace.row))
        Column(Modifier.weight(1f)) {
            Text(title, color = TalvitiaColors.ink, style = TalvitiaType.bodyStrong)
            Text(subtitle, color = TalvitiaColors.inkSub, style = TalvitiaType.caption)
        }
    }
}

/** An empty, error or notice block: icon bullet, title, text and an optional action. */
@Composable
fun StateBlock(
    iconRes: Int,
    title: String,
    body: String? = null,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
    accent: Color = TalvitiaColors.brandDeep,
    accentBg: Color = TalvitiaColors.brandSoft,
) {
    Column(
        Modifier.fillMaxWidth().padding(TalvitiaSpace.card),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline),
    ) {
        IconBullet(iconRes, accent, accentBg)
        Text(title, color = TalvitiaColors.ink, style = TalvitiaType.bodyStrong, textAlign = TextAlign.Center)
        if (!body.isNullOrEmpty()) Text(body, color = TalvitiaColors.inkSub, style = TalvitiaType.caption, textAlign = TextAlign.Center)
        if (actionText != null && onAction != null) CapsuleSecondary(actionText, onAction, color = accent)
    }
}

/** First-run block: icon, title, text, a primary and a secondary action. */
@Composable
fun EmptyState(
    icon: Int,
    title: String,
    subtitle: String? = null,
    primaryText: String? = null,
    onPrimary: (() -> Unit)? = null,
    secondaryText: String? = null,
    onSecondary: (() -> Unit)? = null,
    secondaryLeading: Int? = null,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline)) {
        StateBlock(icon, title, subtitle)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline)) {
            if (primaryText != null && onPrimary != null) CapsuleButton(primaryText, onPrimary, Modifier.weight(1f))
            if (secondaryText != null && onSecondary != null) CapsuleSecondary(
                secondaryText, onSecondary, Modifier.weight(1f),
                icon = secondaryLeading?.let { { TalvitiaIcon(it, null, tint = TalvitiaColors.brandDeep, size = TalvitiaIconSize.xs) } },
            )
        }
    }
}

/**
 * The wallet's balance card: name, balance (tap to hide or show), short address with copy and
 * explorer actions.
 */
@Composable
fun HeroCard(
    label: String, balance: String, hidden: Boolean, onToggleHidden: () -> Unit,
    address: String, onCopy: () -> Unit, onExplorer: () -> Unit, modifier: Modifier = Modifier,
) {
    Column(
        modifier.fillMaxWidth().clip(TalvitiaShape.card).background(Brush.linearGradient(TalvitiaColors.heroGradient))
            .padding(TalvitiaSpace.card),
        verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline),
    ) {
        Text(label, color = TalvitiaColors.onHeroSub, style = TalvitiaType.captionStrong, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            balance, Modifier.clickable(onClickLabel = if (hidden) "显示余额" else "隐藏余额", onClick = onToggleHidden),
            color = TalvitiaColors.onHero, style = TalvitiaType.display,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(address, Modifier.weight(1f), color = TalvitiaColors.onHeroSub, style = TalvitiaType.mono)
            TalvitiaIcon(R.drawable.ic_copy, "复制地址", Modifier.clip(TalvitiaShape.pill).clickable(onClick = onCopy)
                .padding(TalvitiaSpace.inline), tint = TalvitiaColors.onHero, size = TalvitiaIconSize.md)
            TalvitiaIcon(R.drawable.ic_globe, "在浏览器中查看", Modifier.clip(TalvitiaShape.pill).clickable(onClick = onExplorer)
                .padding(TalvitiaSpace.inline), tint = TalvitiaColors.onHero, size = TalvitiaIconSize.md)
        }
    }
}

/** A square quick-action tile; [primary] fills it with the brand colour. */
@Composable
fun ActionTile(
    icon: Int, label: String, onClick: () -> Unit, primary: Boolean = false, staggerIndex: Int = 0,
    modifier: Modifier = Modifier,
) {
    val fg = if (primary) TalvitiaColors.onHero else TalvitiaColors.brandDeep
    Column(
        modifier.enterFade(staggerIndex).clip(TalvitiaShape.tile)
            .background(if (primary) TalvitiaColors.brand else TalvitiaColors.glassPanel)
            .clickable(onClick = onClick).padding(vertical = TalvitiaSpace.row),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.tight),
    ) {
        TalvitiaIcon(icon, label, tint = fg, size = TalvitiaIconSize.xl)
        Text(label, color = fg, style = TalvitiaType.micro, maxLines = 1)
    }
}

/** A dashed outline in [shape] (a drop zone). */
fun Modifier.dashedBorder(shape: Shape, color: Color): Modifier = drawBehind {
    val dash = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))
    drawOutline(shape.createOutline(size, layoutDirection, this), color, style = Stroke(1.dp.toPx(), pathEffect = dash))
}
