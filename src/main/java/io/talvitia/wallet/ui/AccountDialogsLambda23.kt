package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the scope and six dialog states so runLambda23 can run as a no-argument callback.
 */
class AccountDialogsLambda23(
    private val scope: CoroutineScope,
    private val stateA: MutableState<Boolean>,
    private val stateB: MutableState<Boolean>,
    private val stateC: MutableState<Boolean>,
    private val stateD: MutableState<Boolean>,
    private val stateE: MutableState<String>,
    private val stateF: MutableState<String>,
) : () -> Unit {
    override fun invoke() = runLambda23(scope, stateA, stateB, stateC, stateD, stateE, stateF)
}
