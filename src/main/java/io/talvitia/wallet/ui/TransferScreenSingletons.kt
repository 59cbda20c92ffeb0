/*
 * Supplies fixed composable content for the transfer screen: a column-scoped state block for when
 * no account is chosen, plus two row-scoped slots, a scan icon and a label. Each is an object
 * field, so one lambda instance serves every composition and draws the same content each time.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import io.talvitia.wallet.R
import io.talvitia.wallet.ui.components.TalvitiaIcon
import io.talvitia.wallet.ui.components.StateBlock
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaType

internal object TransferScreenSingletons {
  /**
   * Unlike the staking screen's block with the same title, this one passes accent and accentBg
   * explicitly, in brand colors.
   */
  @JvmField
  internal val selectAccountBlock: @Composable ColumnScope.() -> Unit = {
    StateBlock(
      iconRes = R.drawable.ic_tab_wallet,
      accent = TalvitiaColors.brandDeep,
      accentBg = TalvitiaColors.brandSoft,
      title = "请先选择账户",
      body = "在钱包页选择或创建一个账户",
    )
  };

  @JvmField
  internal val scanIcon: @Composable RowScope.() -> Unit = {
    TalvitiaIcon(icon = R.drawable.ic_scan, contentDescription = null, tint = TalvitiaColors.brandDeep, size = 18.dp)
  };

  @JvmField
  internal val allLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "全部",
      style = TalvitiaType.caption,
      color = TalvitiaColors.brandDeep,
    )
  };
}
