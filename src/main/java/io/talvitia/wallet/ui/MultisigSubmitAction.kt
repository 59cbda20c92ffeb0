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
    private val text: String,
    private val amount: Long,
    private val items: List<String>,
    private val context: Context,
    private val toast: TalvitiaToast,
    private val onDone: (String) -> Unit,
    private val state0: MutableState<Boolean>,
    private val state1: MutableState<String>,
    private val state2: MutableState<String>,
    private val state3: MutableState<String>,
    private val state4: MutableState<String>,
    private val state5: MutableState<String>,
    private val state6: MutableState<String>,
    private val state7: MutableState<String>,
) : () -> Unit {
    /**
     * The states are forwarded in execOpSubmit's order: working, error, op, amount, to, batchText,
     * newThreshold, newSignersText; text is the multisig wallet, amount the fee, items its signers.
     */
    override fun invoke() {
        val wallet = ctx.selected.value ?: return
        scope.launch { execOpSubmit(ctx, text, amount, items, wallet, context, toast, onDone, state0, state1, state2, state3, state4, state5, state6, state7) }
    }
}
