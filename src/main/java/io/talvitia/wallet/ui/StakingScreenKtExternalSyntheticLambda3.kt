package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState
import io.talvitia.wallet.ui.components.TalvitiaToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

class StakingScreenKtExternalSyntheticLambda3(
    val ctx: WalletCtx,
    val scope: CoroutineScope,
    val json: JsonObject,
    val toast: TalvitiaToast,
    val state: MutableState<Int>,
) : kotlin.jvm.functions.Function2<Any?, Any?, Any?> {
    /**
     * Captured values are passed first; p1 must be a Long and p2 a no-argument callback,
     * otherwise the casts throw. Delegates p1 units to the validator [json] from the selected wallet.
     */
    override fun invoke(
        p1: Any?,
        p2: Any?,
    ): Any = scope.launch {
        @Suppress("UNCHECKED_CAST")
        delegateStake(ctx, ctx.selected.value ?: return@launch, json, p1 as Long, toast, p2 as () -> Unit, state)
    }
}
