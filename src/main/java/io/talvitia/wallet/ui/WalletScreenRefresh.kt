/*
 * Refreshes wallet data into Compose snapshot state: each wallet's balance is loaded through
 * CachedFetch under a per-address key, then token rows are loaded for the selected wallet only.
 * The balance and error maps are keyed by address. On success a wallet gets its balance and loses
 * any error; on failure it gets a null balance plus a message. The loading flag is set for the
 * whole pass, and the token error text is reset at the start.
 */
package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import io.talvitia.wallet.chain.longOrZero
import io.talvitia.wallet.chain.objArray
import io.talvitia.wallet.data.CachedFetch
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonObject

/** Refreshes balances of all wallets and the tokens of the selected wallet through [CachedFetch]. */
internal suspend fun refreshWalletData(
    ctx: WalletCtx,
    balanceUnits: SnapshotStateMap<String, Long?>,
    balanceErrors: SnapshotStateMap<String, String>,
    tokens: SnapshotStateList<JsonObject>,
    loadingState: MutableState<Boolean>,
    tokenErrorState: MutableState<String>,
  ) {
    loadingState.value = true
    tokenErrorState.value = ""
    for (wallet in ctx.wallets) {
      try {
        val result = CachedFetch.load(
          "gateway:account:${wallet.address}",
          { loadWalletAccount(ctx, wallet) },
          { fresh ->
            balanceUnits[wallet.address] = fresh.longOrZero("balance")
            balanceErrors.remove(wallet.address)
          },
        )
        // The returned value and the fresh callback make the same writes, so either path leaves
        // this address with a balance and no error.
        balanceUnits[wallet.address] = result.value.longOrZero("balance")
        balanceErrors.remove(wallet.address)
      } catch (e: CancellationException) {
        // Rethrown so that cancelling the coroutine stops the loop instead of being recorded as
        // this wallet's error.
        throw e
      } catch (e: Exception) {
        // A null balance, not zero, marks an account that failed to load.
        balanceUnits[wallet.address] = null
        balanceErrors[wallet.address] = e.message ?: "网络异常"
      }
    }
    val selectedAddress = ctx.selected.value?.address
    if (selectedAddress != null) {
      try {
        val result = CachedFetch.load(
          "gateway:tokens:$selectedAddress",
          { loadAccountTokens(ctx, selectedAddress) },
          { fresh -> applyTokens(tokens, fresh.objArray("tokens")) },
        )
        applyTokens(tokens, result.value.objArray("tokens"))
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        // The failed wallet's tokens are unknown, so no earlier wallet's tokens stay listed.
        tokens.clear()
        tokenErrorState.value = "代币余额加载失败：${e.message ?: "网络异常"}"
      }
    } else {
      // With no selected wallet, no token rows are shown.
      tokens.clear()
    }
    loadingState.value = false
  }
