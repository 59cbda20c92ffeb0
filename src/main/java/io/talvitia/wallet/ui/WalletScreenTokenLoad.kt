package io.talvitia.wallet.ui

import kotlinx.serialization.json.JsonObject

/** Loads the token rows of the given address. */
internal suspend fun loadAccountTokens(ctx: WalletCtx, address: String): JsonObject {
  // Errors from getAccountTokens are not caught here and reach the caller.
  return ctx.api.getAccountTokens(address)
}
