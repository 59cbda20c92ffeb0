package io.talvitia.wallet.ui.theme

import androidx.compose.ui.unit.dp

/**
 * 浮签 · token（Compose 侧）—— 阴影高度分层。
 *
 * 卡片/表面用 [card]，浮起面板/抽屉用 [raised]，常驻导航/操作栏用 [bar]。
 */
object TalvitiaElev {
    /**
     * card < raised < bar, so bars always cast above raised panels.
     */
    val card = 2.dp
    val raised = 10.dp
    val bar = 12.dp
}
