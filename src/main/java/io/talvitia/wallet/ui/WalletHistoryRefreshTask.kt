/*
 * Fetches the selected account's transactions, up to 100, through a cache key built from the
 * address. Results are mapped via mapAccountTxs into onLoaded, and failures are recorded in
 * loadError.
 */
package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState
import io.talvitia.wallet.data.CachedFetch
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

class WalletHistoryRefreshTask(
    private val ctx: WalletCtx,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<String>,
    private val onLoaded: (List<JsonObject>) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // With no selected account it returns before touching loading or loadError.
        val addr = ctx.selected.value?.address ?: return
        loading.value = true
        loadError.value = ""
        try {
            // onLoaded is given both as the cache callback and applied to the returned value, so
            // it can be called more than once.
            CachedFetch.load(
                "gateway:account-txs:$addr",
                { ctx.api.getAccountTxs(addr, 100) },
                { onLoaded(mapAccountTxs(it, addr)) }
            ).value.let { onLoaded(mapAccountTxs(it, addr)) }
        } catch (e: CancellationException) {
            // Rethrown so cancellation ends the coroutine rather than becoming a load error.
            throw e
        } catch (e: Exception) {
            loadError.value = "加载失败：${e.message ?: "网络异常"}"
        }
        loading.value = false
    }
}
