package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import io.talvitia.wallet.R
import io.talvitia.wallet.ui.components.StateBlock
import io.talvitia.wallet.ui.theme.TalvitiaColors

object ChainStatusScreenSingletons {
/**
 * Fixed notice with no retry or error path, since this chain has no governance endpoint.
 */
@Suppress("ktlint")
internal val noGovernanceNotice: @Composable ColumnScope.() -> Unit = { StateBlock(iconRes = R.drawable.ic_info, title = "新链暂未提供治理端点", body = "当前测试网是 Cosmos EVM 兼容网关，/governance 系列接口尚未移植；链上治理请关注开发文档站与浏览器公告。", accent = TalvitiaColors.brandDeep, accentBg = TalvitiaColors.brandSoft) }
}
