package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Bundles everything runLambda10 needs so a dialog can take it as a plain no-argument callback.
 */
class AccountDialogsLambda10(
    private val scope: CoroutineScope,
    private val state: MutableState<Boolean>,
    private val ctx: WalletCtx,
    private val onDone: () -> Unit,
    private val onCancel: () -> Unit,
    private val onValue: (String) -> Unit,
    private val label: String,
    private val stateB: MutableState<Boolean>,
    private val stateC: MutableState<String>,
) : () -> Unit {
    /**
     * Forwards the captured fields in constructor order.
     */
    override fun invoke() = runLambda10(scope, state, ctx, onDone, onCancel, onValue, label, stateB, stateC)
}
