package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Zero-argument callback that holds every argument createMultisig needs, so a UI handler can keep
 * the whole call as one value.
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
    override fun invoke() = createMultisig(
        ctx = ctx,
        scope = scope,
        signers = signers,
        threshold = threshold,
        salt = salt,
        onCreated = onCreated,
        working = working,
        error = error,
    )
}
