package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState
import io.talvitia.wallet.ui.components.TalvitiaToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

class DelegateStakeAction(
    val ctx: WalletCtx,
    val scope: CoroutineScope,
    val validator: JsonObject,
    val toast: TalvitiaToast,
    val reload: MutableState<Int>,
) : Function2<Any?, Any?, Any?> {
    /**
     * units must be a Long and done a no-argument callback, otherwise the casts throw. Delegates
     * units to [validator] from the selected wallet.
     */
    override fun invoke(
        units: Any?,
        done: Any?,
    ): Any = scope.launch {
        @Suppress("UNCHECKED_CAST")
        delegateStake(ctx, ctx.selected.value ?: return@launch, validator, units as Long, toast, done as () -> Unit, reload)
    }
}
