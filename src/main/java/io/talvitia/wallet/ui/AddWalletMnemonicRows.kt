/*
 * Lays out a mnemonic inside a column as rows of three words. Each word is prefixed with its
 * 1-based position, and a tight spacer follows every row.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType

@Composable
internal fun ColumnScope.AddWalletMnemonicRows(mnemonic: List<String>) {
    // Three numbered words per row.
    val cols = 3
    // chunked gives full rows of three, plus a last row of one or two words when the count isn't a
    // multiple of three. An empty list draws nothing.
    mnemonic.chunked(cols).forEachIndexed { rowIdx, row ->
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            row.forEachIndexed { colIdx, w ->
                val num = rowIdx * cols + colIdx + 1
                Text("$num. $w", Modifier.weight(1f), style = TalvitiaType.monoStrong)
            }
            // Pad a short final row so its words line up with the columns above.
            repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
        }
        Spacer(Modifier.height(TalvitiaSpace.tight))
    }
}
