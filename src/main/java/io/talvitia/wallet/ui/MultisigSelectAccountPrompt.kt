/*
 * Renders the choose-an-account-first prompt inside a Column by passing StateBlock the wallet-tab
 * icon and two fixed strings.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import io.talvitia.wallet.R
import io.talvitia.wallet.ui.components.StateBlock

/** 未选择账户时的提示。 */
@Composable
fun ColumnScope.MultisigSelectAccountPrompt() {
    StateBlock(R.drawable.ic_tab_wallet, "请先选择账户", "多签需要当前账户作为签名者之一")
}
