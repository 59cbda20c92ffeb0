/*
 * Lays out two text actions in a start-aligned, vertically centered row. The first passes the
 * history route to the caller's onNavigate, and the second calls the caller's refresh callback.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import io.talvitia.wallet.ui.components.TrailingAction
import io.talvitia.wallet.ui.theme.TalvitiaColors

/** Trailing actions of the wallet screen: history navigation plus refresh. */
@Composable
internal fun WalletScreenTrailingActions(
  onNavigate: (String) -> Unit,
  refresh: () -> Unit,
) {
  Row(
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
  ) {
    // The route string goes unchanged to the caller, which owns navigation.
    TrailingAction(
      "交易记录",
      { onNavigate("wallet/history") },
      color = TalvitiaColors.brandDeep,
    )
    TrailingAction(
      "刷新",
      { refresh() },
      color = TalvitiaColors.inkSub,
    )
  }
}
