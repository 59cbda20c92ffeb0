/*
 * Delegates a wallet's mnemonic lookup to the store, keyed by address.
 */
package io.talvitia.wallet.ui

import io.talvitia.wallet.wallet.StoredWallet

/** 读取该钱包保存的原始助记词串。 */
internal suspend fun loadRawMnemonic(ctx: WalletCtx, wallet: StoredWallet): String? {
    return ctx.store.mnemonic(wallet.address)
}
