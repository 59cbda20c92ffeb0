package io.talvitia.wallet.ui

import io.talvitia.wallet.data.CachedFetch
import kotlinx.serialization.json.JsonObject

/** Loads the selected wallet's intents through the cache and hands them to [applyIntents]. */
private suspend fun loadIntents(ctx: WalletCtx, applyIntents: (JsonObject) -> Unit) {
    val w = ctx.selected.value ?: return
    val address = w.address ?: return
    try {
        // The key includes the address, so each wallet's intents are cached separately.
        val result = CachedFetch.load("explorer:intents:$address", { ctx.fetchIntents(address) }, applyIntents)
        applyIntents(result.value)
        return
    } catch (e: Exception) {
        // cached load failed — fall back to the direct lookup
    }
    // A failure here is swallowed, and applyIntents then never runs.
    runCatching { ctx.api.listUserIntents(address) }.onSuccess(applyIntents)
}
