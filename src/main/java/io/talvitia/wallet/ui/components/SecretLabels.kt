/*
 * Holds three reusable RowScope content lambdas. Each one draws a single fixed short label in the
 * brandDeep colour with the micro text style.
 */
package io.talvitia.wallet.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaType

/**
 * Declared as values, so callers can pass the same lambda directly wherever a RowScope content
 * slot is expected.
 */
internal val copyLabel: @Composable RowScope.() -> Unit = {
    Text("复制", color = TalvitiaColors.brandDeep, style = TalvitiaType.micro)
}

internal val hiddenLabel: @Composable RowScope.() -> Unit = {
    Text("已隐藏", color = TalvitiaColors.brandDeep, style = TalvitiaType.micro)
}

internal val showLabel: @Composable RowScope.() -> Unit = {
    Text("显示", color = TalvitiaColors.brandDeep, style = TalvitiaType.micro)
}
