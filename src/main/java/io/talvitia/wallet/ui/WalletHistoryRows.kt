/*
 * Draws one HistoryRow per transaction, and tapping a row stores it in detail. The index passed is
 * capped at 8, so index 12 gives 8.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

class WalletHistoryRows(private val list: List<JsonObject>, private val myAddress: String, private val detail: MutableState<JsonObject?>) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        list.forEachIndexed { i, tx ->
            HistoryRow(tx, myAddress, { detail.value = tx }, i.coerceAtMost(8))
        }
    }
}
