package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import io.talvitia.wallet.R
import io.talvitia.wallet.ui.components.StateBlock
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType

/**
 * Fixed content of the agent keys screen, shared as single instances.
 */
object AgentKeysScreenSingletons {
/**
 * Each item is a top-aligned Row, so the bullet stays beside the first line when the text wraps.
 */
@Suppress("ktlint")
internal val aboutAgentKeys: @Composable ColumnScope.() -> Unit = { Text("Agent Key 能做什么", style = TalvitiaType.captionStrong, color = TalvitiaColors.ink); Spacer(modifier = Modifier.height(TalvitiaSpace.inline)); listOf("只能执行勾选的操作，只能花完设定的额度", "到期自动失效；主私钥永不下发", "签发后把导出的 fara_ 串交给自动化程序").forEach { Row(verticalAlignment = Alignment.Top, modifier = Modifier.padding(vertical = TalvitiaSpace.inline)) { Text("·", style = TalvitiaType.caption, color = TalvitiaColors.brandDeep, fontWeight = FontWeight.Bold); Spacer(modifier = Modifier.width(TalvitiaSpace.inline)); 
            // Weight gives the text only the width left after the bullet and spacer, so long items
            // wrap.
            Text(it, style = TalvitiaType.caption, color = TalvitiaColors.inkSub, modifier = Modifier.weight(1f))
        } } }
/**
 * Same wording as the no-account block for the data screen; change both together.
 */
@Suppress("ktlint")
internal val noAccountBlock: @Composable ColumnScope.() -> Unit = { StateBlock(iconRes = R.drawable.ic_tab_wallet, title = "请先创建账户", body = "在钱包页创建或导入一个账户", accent = TalvitiaColors.brandDeep, accentBg = TalvitiaColors.brandSoft) }
/**
 * RowScope receiver, so it only fits where row content is expected.
 */
@Suppress("ktlint")
internal val importLabel: @Composable RowScope.() -> Unit = { Text("导入 fara_", style = TalvitiaType.caption, color = TalvitiaColors.brandDeep) }
/**
 * Empty state for when no key has been issued yet.
 */
@Suppress("ktlint")
internal val noKeysBlock: @Composable ColumnScope.() -> Unit = { StateBlock(iconRes = R.drawable.ic_robot, title = "还没有签发过 Agent Key", body = "先在上方勾选权限（“只要上传”一键选常用三项）→ 设定额度 → 生成并注册，再把导出串交给自动化程序。", accent = TalvitiaColors.brandDeep, accentBg = TalvitiaColors.brandSoft) }
}
