/*
 * Builds the wallet management screen inside a column: an optional message card, add buttons, the
 * account list and a footer hint. The add buttons only set openAdd. The stored wallets are split
 * by WalletGroups into mnemonic families and imported keys, and each part is rendered by its own
 * content type. The caller's state holders and the toast, context and ctx are passed down to those
 * contents unchanged.
 */
package io.talvitia.wallet.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.talvitia.wallet.ui.anim.enterFade
import io.talvitia.wallet.ui.components.TalvitiaToast
import io.talvitia.wallet.ui.components.CapsuleButton
import io.talvitia.wallet.ui.components.CapsuleSecondary
import io.talvitia.wallet.ui.components.SectionHeader
import io.talvitia.wallet.ui.components.SurfaceCard
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType
import io.talvitia.wallet.wallet.StoredWallet
import io.talvitia.wallet.wallet.WalletGroups

/**
 * The only state this composable writes is openAdd. It reads message, and it forwards
 * deriveFamily, the balance maps and actionDialog untouched to the family and imported-key
 * contents.
 */
@Composable
internal fun ColumnScope.WalletManageContent(
    ctx: WalletCtx,
    message: MutableState<String>,
    openAdd: MutableState<String>,
    deriveFamily: MutableState<String?>,
    balanceUnits: SnapshotStateMap<String, Long>,
    balanceErrors: SnapshotStateMap<String, String>,
    toast: TalvitiaToast,
    context: Context,
    actionDialog: MutableState<Pair<String, StoredWallet>?>
) {
    Column(verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.section), horizontalAlignment = Alignment.Start) {
        // An empty message hides the card entirely, so clearing it to "" is how callers dismiss
        // it.
        if (message.value.isNotEmpty()) {
            SurfaceCard(soft = true) {
                Text(message.value)
            }
        }

        SectionHeader(title = "添加账户", subtitle = "创建生成新助记词；导入支持助记词与私钥")
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.row),
            verticalAlignment = Alignment.Top
        ) {
            // openAdd holds the chosen mode key ("create" or "import"); "" means no add flow is open.
            CapsuleButton("创建钱包", { openAdd.value = "create" }, modifier = Modifier.weight(1f))
            CapsuleSecondary("导入钱包", { openAdd.value = "import" }, modifier = Modifier.weight(1f))
        }

        // The same stored list feeds the family grouping, the imported grouping and each root
        // lookup, so all three see one set of wallets within this composition.
        val stored = ctx.wallets.toList()
        // When there are no wallets, only a placeholder card is shown and WalletGroups is never
        // called.
        if (stored.isEmpty()) {
            SectionHeader(title = "账户列表")
            SurfaceCard { Text("还没有钱包。先创建或导入，之后可在此切换与管理。") }
        } else {
            val families = WalletGroups.hdFamilies(stored)
            val imported = WalletGroups.imported(stored)
            // This counts the members of every family, so two families of 3 and 2 members give a
            // subtitle of 2 groups and 5 addresses.
            val familyAddrCount = families.sumOf { it.second.size }

            if (families.isNotEmpty()) {
                SectionHeader(
                    title = "助记词钱包",
                    subtitle = "${families.size} 组 · $familyAddrCount 个地址"
                )
                // The card index drives the fade delay, so indexes 0 through 6 each get their own
                // delay and every later card shares the delay of index 6.
                families.forEachIndexed { idx, group ->
                    val (familyRootId, members) = group
                    // The root is looked up in the full stored list by the family's id, not picked
                    // from members.
                    val root = WalletGroups.familyRoot(stored, familyRootId)
                    // Fade-in delay is capped so long lists do not wait on later cards
                    SurfaceCard(modifier = Modifier.enterFade(idx.coerceAtMost(6)), contentPadding = PaddingValues(0.dp)) {
                        // Content() runs with the card's content scope as its receiver.
                        with(WalletFamilyContent(members, familyRootId, root, deriveFamily, ctx, balanceUnits, balanceErrors, toast, context, actionDialog)) { Content() }
                    }
                }
            }

            if (imported.isNotEmpty()) {
                SectionHeader(title = "导入的私钥", subtitle = "${imported.size} 个独立账户")
                // All imported keys share one card with a fixed fade step of 2, whatever the
                // number of family cards above it.
                SurfaceCard(modifier = Modifier.enterFade(2), contentPadding = PaddingValues(0.dp)) {
                    ImportedWalletsContent(imported, ctx, balanceUnits, balanceErrors, toast, context, actionDialog)
                }
            }
        }

        // The footer hint is shown in both the empty and the non-empty case.
        Text(text = "点按账户行可切换当前账户；⋮ 里可备份助记词、导出私钥、重命名或删除。子地址与根共享同一助记词，删除根会一并删除其子地址。", style = TalvitiaType.micro, color = TalvitiaColors.inkSub)
    }
}
