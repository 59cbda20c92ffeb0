package io.talvitia.wallet.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import io.talvitia.wallet.ui.components.TalvitiaToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

/**
 * Captures everything submitMultisig needs, so the submit call can be passed around as a plain ()
 * -> Unit.
 */
internal class MultisigSubmitAction(
    private val ctx: WalletCtx,
    private val scope: CoroutineScope,
    private val text: String,
    private val amount: Long,
    private val items: List<JsonElement>,
    private val context: Context,
    private val toast: TalvitiaToast,
    private val onDone: (String) -> Unit,
    private val state0: MutableState<*>,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>,
    private val state4: MutableState<*>,
    private val state5: MutableState<*>,
    private val state6: MutableState<*>,
    private val state7: MutableState<*>,
) : () -> Unit {
    /**
     * The states are forwarded by name, and their star-projected types let any MutableState
     * through, so state0..state7 must match submitMultisig's meaning for each.
     */
    override fun invoke() = submitMultisig(
        ctx = ctx,
        scope = scope,
        text = text,
        amount = amount,
        items = items,
        context = context,
        toast = toast,
        onDone = onDone,
        state0 = state0,
        state1 = state1,
        state2 = state2,
        state3 = state3,
        state4 = state4,
        state5 = state5,
        state6 = state6,
        state7 = state7,
    )
}
