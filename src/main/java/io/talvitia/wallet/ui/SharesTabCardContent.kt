/*
 * Renders one share as a row inside a column: a label built from the share's mode, truncated id
 * and intent, plus a revoke button for shares not yet revoked. The button launches a
 * SharesTabRevoke on the given scope for the selected wallet and passes it the shared busy and
 * message states and the refresh callback. While busy is set, the button is disabled.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import io.talvitia.wallet.ui.components.CapsuleSecondary
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SharesTabCardContent(
    private val revoked: Boolean,
    private val ctx: WalletCtx,
    private val scope: CoroutineScope,
    private val shareId: String,
    private val refreshShares: () -> Unit,
    private val share: Map<String, Any?>,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the text column all the remaining width, so the fixed 76 dp button
            // sits at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "${share["mode"] ?: ""}${shareId.take(16)}${if (revoked) "" else ""}",
                    style = TalvitiaType.caption,
                )
                // At most 20 characters of the intent id are shown, and a missing id shows just
                // "intent ".
                Text(
                    "intent ${(share["intent_id"]?.toString() ?: "").take(20)}",
                    style = TalvitiaType.micro,
                    color = TalvitiaColors.inkSub,
                )
            }
            if (!revoked) {
                // This is remembered against context, scope, share id and refresh callback, so the
                // lambda is rebuilt only when one of them changes.
                val requestRevoke: () -> Unit = remember(ctx, scope, shareId, refreshShares) {
                    {
                        // The wallet is read at click time, not at composition, and with no wallet
                        // selected the click does nothing.
                        ctx.selected.value?.let { wallet ->
                            scope.launch {
                                SharesTabRevoke(ctx, wallet, shareId, refreshShares, busy, message).revoke()
                            }
                        }
                    }
                }
                CapsuleSecondary(text = "", onClick = requestRevoke, modifier = Modifier.width(76.dp), enabled = !busy.value)
            }
        }
    }
}
