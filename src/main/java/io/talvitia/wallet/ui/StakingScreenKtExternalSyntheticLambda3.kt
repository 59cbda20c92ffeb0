package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState
import io.talvitia.wallet.ui.components.TalvitiaToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

class StakingScreenKtExternalSyntheticLambda3(
    val ctx: WalletCtx,
    val scope: CoroutineScope,
    val json: JsonObject,
    val toast: TalvitiaToast,
    val state: MutableState<io.talvitia.wallet.state.AppState?>,
) : kotlin.jvm.functions.Function2<Any?, Any?, Any?> {
    /**
     * Captured values are passed first; p1 must be a Long or null and p2 a no-argument callback or
     * null, otherwise the casts throw ClassCastException.
     */
    override fun invoke(
        p1: Any?,
        p2: Any?,
    ): Any = submitStake(
        ctx,
        scope,
        json,
        toast,
        state,
        p1 as Long?,
        p2 as (() -> Unit)?,
    )
}
