/*
 * Loads each wallet's balance in turn through ctx.api into two address-keyed snapshot maps; one
 * wallet failing doesn't stop the rest.
 */
package io.talvitia.wallet.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import io.talvitia.wallet.chain.longOrZero

internal class WalletBalanceLoader(
    private val ctx: WalletCtx,
    private val balanceUnits: SnapshotStateMap<String, Long?>,
    private val balanceErrors: SnapshotStateMap<String, String?>,
) {
    suspend fun load() {
        ctx.wallets.forEach { wallet ->
            val result = runCatching { ctx.api.getAccount(wallet.address).longOrZero("balance") }
            balanceUnits[wallet.address] = result.getOrNull()
            // On failure the balance becomes null, and fixed text stands in for an exception
            // without a message.
            if (result.isFailure) balanceErrors[wallet.address] = result.exceptionOrNull()?.message ?: "网络异常"
            else balanceErrors.remove(wallet.address)
        }
    }
}
