package io.talvitia.wallet.ui.theme

import androidx.compose.ui.unit.dp

/**
 * 浮签 · token（Compose 侧）—— 图标尺寸阶梯（dp）：14/16/18/20/22/28。
 */
object TalvitiaIconSize {
    /**
     * Grows by 2 dp from 14 to 22, then Xxl jumps 6 to 28.
     */
    val Xs = 14.dp
    val Sm = 16.dp
    val Md = 18.dp
    val Lg = 20.dp
    val XL = 22.dp
    val Xxl = 28.dp
}
