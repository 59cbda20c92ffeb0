/*
 * Shows a compact text button labelled 刷新 that calls the refreshShares callback supplied at
 * construction; it keeps no state of its own.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import io.talvitia.wallet.ui.theme.TalvitiaSpace

// ─── 共享文件 ─────────────────────────────────────────────────────────

internal class SharesTabRefreshButton(
    private val refreshShares: () -> Unit,
) {

    @Composable
    operator fun invoke() {
        // Keyed on refreshShares, so one lambda instance is reused across recompositions and
        // replaced only when a different callback is passed in.
        val onClick = remember<() -> Unit>(refreshShares) { { refreshShares() } }
        // Vertical content padding is zeroed, leaving only the theme's inline spacing on the
        // sides.
        TextButton(
            onClick = onClick,
            contentPadding = PaddingValues(horizontal = TalvitiaSpace.inline, vertical = 0.dp)
        ) {
            Text("刷新")
        }
    }
}
