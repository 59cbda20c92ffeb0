/*
 * Stores a staged wallet on the IO dispatcher, then reloads wallets with its address and clears
 * the staged backup and label before notifying the caller.
 */
package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState

import io.talvitia.wallet.crypto.WalletKeys

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveWalletAction(
    ctx: WalletCtx,
    keys: WalletKeys,
    pendingBackup: MutableState<Pair<WalletKeys, List<String>>?>,
    onChanged: () -> Unit,
    label: String,
    mnemonic: List<String>,
    pendingLabelState: MutableState<String>,
) {
    withContext(Dispatchers.IO) {
        storeWalletAction(ctx, keys, label, mnemonic)
    }
    ctx.reloadWallets(keys.address)
    // This runs only after storing succeeds, so a thrown exception leaves the staged backup in
    // place.
    pendingBackup.value = null
    pendingLabelState.value = ""
    onChanged()
}
