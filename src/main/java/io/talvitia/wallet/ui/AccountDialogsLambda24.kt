package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the scope, context, callbacks and dialog states for runLambda24 as one no-argument
 * callback.
 */
class AccountDialogsLambda24(
    private val scope: CoroutineScope,
    private val state: MutableState<Boolean>,
    private val ctx: WalletCtx,
    private val stateB: MutableState<Boolean>,
    private val onDone: () -> Unit,
    private val onValue: (String) -> Unit,
    private val stateC: MutableState<String>,
    private val stateD: MutableState<BackupKind>,
    private val stateE: MutableState<WalletAccount?>,
    private val stateF: MutableState<String?>,
) : () -> Unit {
    /**
     * Forwards the captured fields in constructor order.
     */
    override fun invoke() = runLambda24(scope, state, ctx, stateB, onDone, onValue, stateC, stateD, stateE, stateF)
}
