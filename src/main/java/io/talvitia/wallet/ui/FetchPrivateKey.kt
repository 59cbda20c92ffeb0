/*
 * Reads the private key kept in the context's store under the wallet's address.
 */
package io.talvitia.wallet.ui

import io.talvitia.wallet.wallet.StoredWallet

/** 取当前钱包的私钥。 */
internal suspend fun fetchPrivateKey(ctx: WalletCtx, wallet: StoredWallet): String? {
    return ctx.store.privateKey(wallet.address)
}
