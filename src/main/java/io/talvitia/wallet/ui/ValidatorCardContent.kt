/*
 * Draws one validator card inside a column: owner address, stake and commission figures,
 * availability and block count, an optional consensus badge, then the action buttons. The buttons
 * do not act themselves; they write this validator's JSON object into the shared delegateFor or
 * undelegateFor state, leaving the follow-up to whoever reads those states. The unbond button
 * depends on the delegations list, shown only when the wallet's summed delegations to this owner
 * are above zero.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import io.talvitia.wallet.chain.longOrZero
import io.talvitia.wallet.chain.str
import io.talvitia.wallet.ui.components.CapsuleButton
import io.talvitia.wallet.ui.components.CapsuleSecondary
import io.talvitia.wallet.ui.components.CreamBadge
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType
import kotlinx.serialization.json.JsonObject

/** 验证者卡内容行。 */
@Composable
internal fun ColumnScope.ValidatorCardContent(
    active: Boolean,
    v: JsonObject,
    owner: String,
    delegateFor: MutableState<JsonObject?>,
    delegations: MutableState<List<JsonObject>>,
    undelegateFor: MutableState<JsonObject?>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the text column all width left over, pushing the badge to the row's end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(shortenAddr(owner), style = TalvitiaType.bodyStrong, color = TalvitiaColors.ink,
                fontFamily = FontFamily.Monospace)
            // Missing numeric fields show as zero through longOrZero; the bps fields are formatted
            // by pct.
            Text(
                "自质押 ${formatGf(v.longOrZero("self_stake"))} · 委托 ${formatGf(v.longOrZero("delegated_stake"))} FAR · 佣金 ${pct(v.longOrZero("commission_rate_bps"))}",
                style = TalvitiaType.micro, color = TalvitiaColors.inkSub,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            // 第三行：可用性 + 出块数
            Text(
                "可用性 ${pct(v.longOrZero("availability_score_bps"))} · 出块 ${v.longOrZero("produced_blocks")}",
                style = TalvitiaType.micro,
                color = TalvitiaColors.inkFaint,
            )
        }
        Spacer(Modifier.width(TalvitiaSpace.inline))
        // This compares the JSON element's text form, so only an unquoted boolean true matches; a
        // quoted string gives "\"true\"" and a missing key gives "null".
        if (v["consensus"].toString() == "true") CreamBadge("共识")
    }
    Spacer(Modifier.height(TalvitiaSpace.inline))
    Row(horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline), verticalAlignment = Alignment.Top) {
        // Only new delegation is gated by active; unbonding stays available for inactive
        // validators.
        CapsuleButton("委托", { delegateFor.value = v }, modifier = Modifier.weight(1f), enabled = active)
        // 已委托给此验证者才显示解绑
        val delegatedToV = myDelegationTo(delegations, owner)
        // Example: delegations of 100 and 50 to this owner sum to 150, so the button shows; with
        // none the sum is 0 and it is hidden.
        if (delegatedToV > 0) {
            CapsuleSecondary("解绑", { undelegateFor.value = v }, modifier = Modifier.weight(1f))
        }
    }
    // Explains why the delegate button above is disabled.
    if (!active) {
        Spacer(Modifier.height(TalvitiaSpace.tight))
        Text("该验证者不是 active 状态，暂不能新委托", style = TalvitiaType.micro, color = TalvitiaColors.inkFaint)
    }
}

/** The sum of the wallet's delegations to [owner] (address match ignores case), as the undelegate dialog sums them. */
private fun myDelegationTo(delegations: MutableState<List<JsonObject>>, owner: String): Long =
    delegations.value.filter { (it.str("validator") ?: "").equals(owner, true) }.sumOf { it.longOrZero("amount") }
