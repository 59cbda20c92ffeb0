/*
 * Renders the no-multisig-wallets placeholder inside a Column by passing StateBlock the key icon
 * and two fixed strings.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import io.talvitia.wallet.R
import io.talvitia.wallet.ui.components.StateBlock

/** 无多签钱包时的占位。 */
@Composable
fun ColumnScope.MultisigEmptyWallets() {
    StateBlock(R.drawable.ic_key, "还没有多签钱包", "创建后把其他签名者地址加进来，2/3 这样的阈值即可使用")
}
