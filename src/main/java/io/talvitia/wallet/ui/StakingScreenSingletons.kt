/*
 * Supplies fixed composable content for the staking screen: two column-scoped state blocks for
 * empty or blocked states, and one row-scoped label. Each is an object field, so each lambda is
 * allocated once, and with no parameters it always draws the same content.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import io.talvitia.wallet.R
import io.talvitia.wallet.ui.components.StateBlock
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaType

internal object StakingScreenSingletons {
  @JvmField
  internal val selectAccountBlock: @Composable ColumnScope.() -> Unit = {
    StateBlock(
      iconRes = R.drawable.ic_tab_wallet,
      title = "请先选择账户",
      body = "委托需要用账户私钥签名",
    )
  };

  /**
   * Caption text in the danger color, the same styling as the security screen's delete label.
   */
  @JvmField
  internal val unbondLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "解绑",
      style = TalvitiaType.caption,
      color = TalvitiaColors.danger,
    )
  };

  @JvmField
  internal val noValidatorsBlock: @Composable ColumnScope.() -> Unit = {
    StateBlock(
      iconRes = R.drawable.ic_file,
      title = "暂无验证者",
    )
  };
}
