/*
 * Composes one TokenRow per token object, in list order and passing its index. Because the
 * snapshot list is read here, adding or removing tokens recomposes the rows.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.serialization.json.JsonObject

private class WalletTokenList(
    private val tokens: SnapshotStateList<JsonObject>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // All rows are composed at once, with no lazy layout or keys, so rows follow list
        // position.
        tokens.forEachIndexed { index, token ->
            TokenRow(token, index)
        }
    }
}
