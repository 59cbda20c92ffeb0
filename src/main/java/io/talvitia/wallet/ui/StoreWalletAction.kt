/*
 * Saves a wallet's keys, label and space-joined mnemonic to the context's store and returns the
 * stored record.
 */
package io.talvitia.wallet.ui

import io.talvitia.wallet.crypto.WalletKeys
import io.talvitia.wallet.wallet.StoredWallet

fun storeWalletAction(
    ctx: WalletCtx,
    keys: WalletKeys,
    label: String,
    mnemonic: List<String>,
): StoredWallet = ctx.store.addWallet(
    keys.address,
    keys.publicKey,
    keys.privateKey,
    label,
    mnemonic.joinToString(" "),
    keys.address,
    0,
)
