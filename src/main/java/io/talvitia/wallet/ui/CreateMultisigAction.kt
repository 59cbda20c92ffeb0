package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Zero-argument callback that holds every argument CreateMultisigTask needs, so a UI handler can
 * keep the whole call as one value. With no selected wallet it does nothing.
 */
internal class CreateMultisigAction(
    private val ctx: WalletCtx,
    private val scope: CoroutineScope,
    private val signers: List<String>,
    private val threshold: Int,
    private val salt: Long,
    private val onCreated: (String) -> Unit,
    private val working: MutableState<Boolean>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch(block = CreateMultisigTask(ctx, ctx.selected.value ?: return, signers, threshold, salt, onCreated, working, error))
    }
}
