/*
 * Renders the upper section of a transfer form inside a column: the wallet picker, a balance row
 * and a fee note. Balance and fee come from state holders owned by the caller, which this code
 * only reads, so it recomposes whenever the caller updates them.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType

@Composable
internal fun ColumnScope.TransferDetails(
    ctx: WalletCtx,
    balanceUnits: MutableState<Long?>,
    feeUnits: MutableState<Long>,
) {
    WalletSelector(ctx)
    Spacer(Modifier.height(TalvitiaSpace.inline))
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Weight 1f gives the label all the leftover width, which pushes the amount to the right
        // edge of the row.
        Text(
            text = "余额",
            modifier = Modifier.weight(1f),
            color = TalvitiaColors.inkSub,
            style = TalvitiaType.caption,
        )
        // A null balance shows as a dash instead of an amount.
        Text(
            text = balanceUnits.value?.let { "${formatAssetUnits(it)} FAR" } ?: "—",
            color = TalvitiaColors.ink,
            style = TalvitiaType.monoStrong,
        )
    }
    // The fee state is not nullable, so this note is always shown, even when the fee is zero.
    Text(
        text = "网络费用 ${formatGf(feeUnits.value)} FAR 由你承担，实际到账即填写金额（随费率市场浮动）",
        color = TalvitiaColors.inkFaint,
        style = TalvitiaType.micro,
    )
}
