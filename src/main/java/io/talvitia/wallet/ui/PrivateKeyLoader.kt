package io.talvitia.wallet.ui

import io.talvitia.wallet.wallet.StoredWallet
import kotlinx.coroutines.CoroutineScope

internal class PrivateKeyLoader(
    private val ctx: WalletCtx,
    private val wallet: StoredWallet,
) : suspend (CoroutineScope) -> String? {
    /**
     * The scope is unused; the store's nullable result is returned unchanged.
     */
    override suspend fun invoke(scope: CoroutineScope): String? = ctx.store.privateKey(wallet.address)
}
