/*
 * Renders one wallet family as a header block followed by one row per member wallet. The header
 * shows a title, a button that requests a new derived address, and a summary line with the
 * shortened family value and the member count. The code starts no work itself: each user action is
 * handed off by writing into shared holders (deriveFamily, ctx.selected or actionDialog), and
 * other code reacts to those values. Balances and balance errors are read from snapshot maps keyed
 * by address, so a row recomposes when its own entry changes.
 */
package io.talvitia.wallet.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import io.talvitia.wallet.ui.components.CapsuleSecondary
import io.talvitia.wallet.ui.components.TalvitiaToast
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType
import io.talvitia.wallet.wallet.StoredWallet

/**
 * Holds everything one family card needs; the state holders are shared with the caller, which
 * reads back what this card writes into them.
 */
internal class WalletFamilyContent(
        private val members: List<StoredWallet>,
        private val family: String,
        private val root: StoredWallet?,
        private val deriveFamily: MutableState<String?>,
        private val ctx: WalletCtx,
        private val balanceUnits: SnapshotStateMap<String, Long>,
        private val balanceErrors: SnapshotStateMap<String, String>,
        private val toast: TalvitiaToast,
        private val context: Context,
        private val actionDialog: MutableState<Pair<String, StoredWallet>?>,
) {
    /**
     * Declared on ColumnScope so the header block and the member rows go straight into the
     * caller's column, and weight can be used in the row.
     */
    @Composable
    fun ColumnScope.Content() {
                    // Falls back to the first 10 characters of family when root is null.
                    val familyTitle = root?.label ?: family.take(10)
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(TalvitiaSpace.card),
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                familyTitle,
                                color = TalvitiaColors.ink,
                                style = TalvitiaType.bodyStrong,
                                modifier = Modifier.weight(1f),
                            )
                            // Only records this family in deriveFamily; the derivation runs
                            // wherever that state is observed.
                            CapsuleSecondary(
                                text = "派生新地址",
                                modifier = Modifier.width(140.dp),
                                onClick = { deriveFamily.value = family },
                            )
                        }
                        Spacer(Modifier.height(TalvitiaSpace.tight))
                        // Shows the first 8 and last 6 characters, so a 42-character value keeps
                        // 14 of them; a value shorter than 8 characters appears in full on both
                        // sides.
                        Text(
                            "根地址 ${family.take(8)}…${family.takeLast(6)} · ${members.size} 个地址",
                            color = TalvitiaColors.inkFaint,
                            style = TalvitiaType.micro,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                    // The divider comes before each member, so the header is also separated from
                    // the first row.
                    members.forEach { wallet ->
                        HorizontalDivider(
                            modifier = Modifier.padding(horizontal = TalvitiaSpace.card),
                            color = TalvitiaColors.divider,
                        )
                        // A member whose address equals family is drawn as the root and every
                        // other member as a child. A stored unit count always takes priority; the
                        // error text, cut to 24 characters, appears only when no units are stored,
                        // even if no error entry exists yet.
                        WalletManageRow(
                            wallet = wallet,
                            isCurrent = ctx.selected.value?.address == wallet.address,
                            isChild = wallet.address != family,
                            balanceText =
                                    balanceUnits[wallet.address]?.let {
                                        "${formatAssetUnits(it)} FAR"
                                    }
                                            ?: "余额获取失败：${briefError(balanceErrors[wallet.address]).take(24)}",
                            onClick = {
                                ctx.selected.value = wallet
                                toast.show("已切换到 ${wallet.label}")
                            },
                            onAddressClick = { copyText(context, wallet.address) { toast.show(it) } },
                            onMenu = { action ->
                                if (action == "select") {
                                    // The "select" menu action repeats the row click: it switches
                                    // the selection and announces it.
                                    ctx.selected.value = wallet
                                    toast.show("已切换到 ${wallet.label}")
                                } else {
                                    // Every other action is paired with its wallet for a dialog
                                    // elsewhere to handle; a newer action replaces any pending
                                    // one.
                                    actionDialog.value = action to wallet
                                }
                            },
                        )
                    }
    }
}
