/*
 * Renders a staking summary into the caller's column from five state holders. Four are only read,
 * so any change to them recomposes the card. The fifth, undelegateForState, is written when a
 * delegation row's button is tapped. The card shows three balance lines, with the bonded total
 * summed from the delegation list. Then come an empty-state hint, one row per delegation and one
 * row per unbonding entry.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import io.talvitia.wallet.chain.longOrZero
import io.talvitia.wallet.chain.str
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType
import kotlinx.serialization.json.JsonObject

// Staking summary card: balances, delegation rows with an undelegate action, and unbonding entries.
@Composable
internal fun ColumnScope.StakingSummary(
  balanceState: MutableState<Long>,
  unbondingBalanceState: MutableState<Long>,
  delegationsState: MutableState<List<JsonObject>>,
  unbondingState: MutableState<List<JsonObject>>,
  undelegateForState: MutableState<JsonObject?>,
) {
  val balance by balanceState
  val unbondingBalance by unbondingBalanceState
  val delegations by delegationsState
  val unbonding by unbondingState
  // Declared as var so that assigning it inside onClick writes back into undelegateForState, which
  // the caller owns.
  var undelegateFor by undelegateForState

  KVRow(label = "可用余额", value = "${formatGf(balance)} FAR")
  KVRow(
    label = "解绑中（7 天冷却）",
    value = "${formatGf(unbondingBalance)} FAR")
  // Sums each delegation's amount, with missing values counted as zero through longOrZero; for
  // example, amounts 1500 and 2500 give 4000 before formatting.
  val totalBonded = delegations.sumOf { it.longOrZero("amount") }
  KVRow(label = "委托总额", value = "${formatGf(totalBonded)} FAR")

  // The hint appears only when both lists are empty, so a user with nothing but unbonding entries
  // sees no hint.
  if (delegations.isEmpty() && unbonding.isEmpty()) {
    Spacer(Modifier.height(TalvitiaSpace.inline))
    Text(
      "还没有委托；从下方验证者列表选择并委托。",
      color = TalvitiaColors.inkFaint,
      style = TalvitiaType.micro)
  }

  // Delegations — each row gets an undelegate button that selects the delegation.
  for (d in delegations) {
    Spacer(Modifier.height(TalvitiaSpace.inline))
    Row(verticalAlignment = Alignment.CenterVertically) {
      // weight(1f) gives the text column the remaining width, which keeps the button at the row's
      // end.
      Column(modifier = Modifier.weight(1f)) {
        // A delegation without a validator falls back to a dash, which is still passed through
        // shortenAddr.
        val v = d.str("validator") ?: "—"
        Text(
          shortenAddr(v),
          color = TalvitiaColors.ink,
          fontFamily = FontFamily.Monospace,
          style = TalvitiaType.bodyStrong)
        Text(
          "${formatGf(d.longOrZero("amount"))} FAR · 自 ${formatEpochUnix(d.longOrZero("since_unix"))}",
          color = TalvitiaColors.inkSub,
          style = TalvitiaType.micro)
      }
      // Stores the whole delegation object rather than an index; the card does nothing more, so
      // any follow-up depends on whoever reads undelegateForState.
      TextButton(
        onClick = { undelegateFor = d },
        content = {
          Text("解除绑定", color = TalvitiaColors.inkFaint, style = TalvitiaType.micro)
        })
    }
  }
  // Unbonding rows carry no action and show the maturity time read from matures_at_unix.
  for (u in unbonding) {
    Spacer(Modifier.height(TalvitiaSpace.inline))
    Row(verticalAlignment = Alignment.CenterVertically) {
      Column(modifier = Modifier.weight(1f)) {
        Text(
          "解绑中 · ${shortenAddr(u.str("validator") ?: "—")}",
          color = TalvitiaColors.inkSub,
          style = TalvitiaType.caption)
        Text(
          "${formatGf(u.longOrZero("amount"))} FAR · ${formatEpochUnix(u.longOrZero("matures_at_unix"))} 到账",
          color = TalvitiaColors.inkFaint,
          style = TalvitiaType.micro)
      }
    }
  }
}
