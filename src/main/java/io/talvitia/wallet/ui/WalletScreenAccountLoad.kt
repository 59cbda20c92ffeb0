package io.talvitia.wallet.ui

import io.talvitia.wallet.wallet.StoredWallet
import kotlinx.serialization.json.JsonObject

/** Loads account state for one local wallet address. */
internal suspend fun loadWalletAccount(ctx: WalletCtx, wallet: StoredWallet): JsonObject {
  // Errors from getAccount are not caught here and reach the caller.
  return ctx.api.getAccount(wallet.address)
}
