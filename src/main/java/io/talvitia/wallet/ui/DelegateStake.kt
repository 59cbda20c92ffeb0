package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState
import io.talvitia.wallet.chain.longOrZero
import io.talvitia.wallet.chain.str
import io.talvitia.wallet.data.Staking
import io.talvitia.wallet.ui.components.TalvitiaToast
import io.talvitia.wallet.wallet.StoredWallet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * Delegate to a validator. On success shows a toast, calls [done] and bumps [reload].
 * Failures become an error toast instead of being thrown, and still call [done].
 */
suspend fun delegateStake(
    ctx: WalletCtx, from: StoredWallet, validator: JsonObject, units: Long,
    toast: TalvitiaToast, done: () -> Unit, reload: MutableState<Int>,
) {
    try {
        // Key lookup runs on the IO dispatcher; a missing key throws and ends up as the error
        // toast.
        val pk = withContext(Dispatchers.IO) { ctx.store.privateKey(from.address) }
            ?: error("私钥不可用")
        val validatorAddr = validator.str("owner_address") ?: throw IllegalArgumentException("验证者地址缺失")
        val r = Staking.delegate(ctx.api, from.address, pk, validatorAddr, units)
        // The total shown is the stake reported in the response, or 0 when that field is absent.
        val total = formatGf(r.longOrZero("delegated_stake"))
        toast.show("委托成功 · 当前委托 $total FAR")
        done()
        reload.value++
    } catch (e: Exception) {
        toast.show(e.message ?: "委托失败", true)
        done()
    }
}
