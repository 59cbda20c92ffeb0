package io.talvitia.wallet.ui

import kotlinx.coroutines.CoroutineScope

/** Reads the master wallet's private key from the store; null if the store has none. */
internal class LoadMasterPrivateKey(private val ctx: WalletCtx, private val master: String) :
    suspend (CoroutineScope) -> String? {

    /**
     * Returns null instead of throwing, so callers must handle a missing key.
     */
    override suspend fun invoke(scope: CoroutineScope): String? = ctx.store.privateKey(master)
}
