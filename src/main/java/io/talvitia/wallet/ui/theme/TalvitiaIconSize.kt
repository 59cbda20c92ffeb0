package io.talvitia.wallet.ui.theme

import androidx.compose.ui.unit.dp

/**
 * 浮签 · token（Compose 侧）—— 图标尺寸阶梯（dp）：14/16/18/20/22/28。
 */
object TalvitiaIconSize {
    /**
     * Grows by 2 dp from 14 to 22, then xxl jumps 6 to 28.
     */
    val xs = 14.dp
    val sm = 16.dp
    val md = 18.dp
    val lg = 20.dp
    val xl = 22.dp
    val xxl = 28.dp
}
