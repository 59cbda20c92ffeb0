/*
 * Renders the imported wallets inside a column as one manage row per wallet, with dividers between
 * rows. Balance text is read from two shared maps keyed by wallet address. Selecting a wallet
 * writes ctx.selected and shows a toast, while other menu actions are handed to actionDialog.
 */
package io.talvitia.wallet.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import io.talvitia.wallet.ui.components.TalvitiaToast
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.wallet.StoredWallet

@Composable
internal fun ColumnScope.ImportedWalletsContent(
    imported: List<StoredWallet>,
    ctx: WalletCtx,
    balanceUnits: SnapshotStateMap<String, Long>,
    balanceErrors: SnapshotStateMap<String, String>,
    toast: TalvitiaToast,
    context: Context,
    actionDialog: MutableState<Pair<String, StoredWallet>?>,
) {
    // A divider is drawn only before rows after the first, so three wallets get two dividers and
    // an empty list draws nothing.
    imported.forEachIndexed { idx, w ->
        if (idx > 0) {
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = TalvitiaSpace.card),
                color = TalvitiaColors.divider,
            )
        }
        // The current marker compares addresses, not wallet objects. When balanceUnits has no
        // entry, the error text is briefed and cut to 24 characters, even if balanceErrors also
        // lacks the address.
        WalletManageRow(
            w,
            isCurrent = ctx.selected.value?.address == w.address,
            isChild = false,
            balanceText = balanceUnits[w.address]?.let { "${formatAssetUnits(it)} FAR" }
                ?: "余额获取失败：${briefError(balanceErrors[w.address]).take(24)}",
            onClick = {
                ctx.selected.value = w
                toast.show("已切换到 ${w.label}")
            },
            onAddressClick = {
                copyText(context, w.address) { s -> toast.show(s) }
            },
            onMenu = { key ->
                // "select" switches directly; other actions open a confirmation dialog
                if (key == "select") {
                    // Mirrors onClick above; keep the two in step.
                    ctx.selected.value = w
                    toast.show("已切换到 ${w.label}")
                } else {
                    // The menu key and wallet are stored together as one pair for whoever observes
                    // actionDialog.
                    actionDialog.value = key to w
                }
            },
        )
    }
}
