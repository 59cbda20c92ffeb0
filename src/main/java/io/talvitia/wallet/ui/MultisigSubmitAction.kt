/*
 * Turns a multisig operation submit into a plain callback. When invoked, it checks the selected
 * wallet and launches execOpSubmit with every captured value. The form fields are passed as
 * MutableState holders rather than copied strings.
 */
package io.talvitia.wallet.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import io.talvitia.wallet.ui.components.TalvitiaToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Captures everything execOpSubmit needs, so the submit call can be passed around as a plain ()
 * -> Unit. With no selected wallet it does nothing.
 */
internal class MultisigSubmitAction(
    private val ctx: WalletCtx,
    private val scope: CoroutineScope,
    private val walletAddress: String,
    private val baseFee: Long,
    private val signers: List<String>,
    private val context: Context,
    private val toast: TalvitiaToast,
    private val onDone: (String) -> Unit,
    private val working: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val op: MutableState<String>,
    private val amount: MutableState<String>,
    private val to: MutableState<String>,
    private val batchText: MutableState<String>,
    private val newThreshold: MutableState<String>,
    private val newSignersText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The wallet is read when the callback runs, not when it is built, so a later selection is
        // used.
        val wallet = ctx.selected.value ?: return
        // Returns at once; the submit runs later in scope and its Job is not kept.
        scope.launch { execOpSubmit(ctx, walletAddress, baseFee, signers, wallet, context, toast, onDone, working, error, op, amount, to, batchText, newThreshold, newSignersText) }
    }
}
