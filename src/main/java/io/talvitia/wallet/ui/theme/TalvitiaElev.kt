package io.talvitia.wallet.ui.theme

import androidx.compose.ui.unit.dp

/**
 * 浮签 · token（Compose 侧）—— 阴影高度分层。
 *
 * 卡片/表面用 [Card]，浮起面板/抽屉用 [Raised]，常驻导航/操作栏用 [Bar]。
 */
object TalvitiaElev {
    /**
     * Card < Raised < Bar, so bars always cast above raised panels.
     */
    val Card = 2.dp
    val Raised = 10.dp
    val Bar = 12.dp
}
