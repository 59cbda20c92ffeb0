/*
 * Shows the empty state for when there are no accounts: an info block, then a row of two
 * equal-width buttons below it. The primary button is create and the secondary button is import.
 * Both buttons pass the same route string, "wallet/manage", to onNavigate.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import io.talvitia.wallet.R
import io.talvitia.wallet.ui.components.CapsuleButton
import io.talvitia.wallet.ui.components.CapsuleSecondary
import io.talvitia.wallet.ui.components.StateBlock
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaSpace

private class WalletEmptyState(
    private val onNavigate: (String) -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // No action is passed to this block; the buttons below provide the actions.
        StateBlock(
            iconRes = R.drawable.ic_tab_wallet,
            title = "还没有账户",
            body = "创建或导入一个开始使用",
            accent = TalvitiaColors.brandDeep,
            accentBg = TalvitiaColors.brandSoft,
        )
        // Buttons are spaced by TalvitiaSpace.inline and aligned to the top of the row.
        Row(
            horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) on both buttons splits the row width evenly between them.
            CapsuleButton("创建钱包", { onNavigate("wallet/manage") }, Modifier.weight(1f))
            CapsuleSecondary("导入钱包", { onNavigate("wallet/manage") }, Modifier.weight(1f))
        }
    }
}
