/*
 * Fetches a wallet's private key from the context's store by address; the result may be null.
 */
package io.talvitia.wallet.ui

import io.talvitia.wallet.wallet.StoredWallet

internal fun loadPrivateKey(ctx: WalletCtx, wallet: StoredWallet): String? {
    return ctx.store.privateKey(wallet.address)
}
