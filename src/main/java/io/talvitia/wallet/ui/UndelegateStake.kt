/*
 * Reads the wallet's private key off the main thread, undelegates through Staking, and reports the
 * outcome as a toast instead of throwing, with done called on both paths.
 */
package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState
import io.talvitia.wallet.data.Staking
import io.talvitia.wallet.ui.components.TalvitiaToast
import io.talvitia.wallet.wallet.StoredWallet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Undelegate a position. Non-throwing like [delegateStake]. */
suspend fun undelegateStake(
    ctx: WalletCtx, from: StoredWallet, owner: String, units: Long,
    toast: TalvitiaToast, done: () -> Unit, reload: MutableState<Int>,
) {
    try {
        // A missing key makes error throw an IllegalStateException, which the catch below turns
        // into an error toast.
        val pk = withContext(Dispatchers.IO) { ctx.store.privateKey(from.address) }
            ?: error("私钥不可用")
        Staking.undelegate(ctx.api, from.address, pk, owner, units)
        toast.show("已进入解绑队列，7 天后到账")
        done()
        // Reached only on success; a failure skips the reload bump.
        reload.value++
    } catch (e: Exception) {
        // Exceptions without a message get a fixed fallback text.
        toast.show(e.message ?: "解绑失败", true)
        done()
    }
}
