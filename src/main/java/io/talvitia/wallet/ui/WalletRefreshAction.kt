package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Runs WalletHistoryRefreshTask, so the refresh can be passed wherever a plain () -> Unit
 * callback is expected.
 */
class WalletRefreshAction(
    private val scope: CoroutineScope,
    private val ctx: WalletCtx,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<String>,
    private val onLoaded: (List<JsonObject>) -> Unit
) : () -> Unit {
    override fun invoke() { scope.launch { WalletHistoryRefreshTask(ctx, loading, loadError, onLoaded)(this) } }
}
