/*
 * Holds one wallet and, when invoked, suspends to fetch that wallet's private key from the store.
 */
package io.talvitia.wallet.ui

import io.talvitia.wallet.wallet.StoredWallet

internal class PrivateKeyLoader(
    private val ctx: WalletCtx,
    private val wallet: StoredWallet,
) {
    suspend operator fun invoke(): String? = ctx.store.privateKey(wallet.address)
}
