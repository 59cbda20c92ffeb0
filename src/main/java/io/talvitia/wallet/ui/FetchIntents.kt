/*
 * Loads the intents for master from ctx's explorer, throwing if explorer is null.
 */
package io.talvitia.wallet.ui

import kotlinx.serialization.json.JsonObject

suspend fun fetchIntents(ctx: WalletCtx, master: String): JsonObject =
    ctx.explorer!!.intents(master)
