/*
 * Persists a derived child wallet, storing the family mnemonic, family and derivation index with
 * its keys.
 */
package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState
import io.talvitia.wallet.crypto.WalletKeys
import io.talvitia.wallet.wallet.StoredWallet

internal suspend fun deriveChildSave(
    ctx: WalletCtx,
    keys: WalletKeys,
    mnemonic: String,
    family: String,
    index: Int,
    label: MutableState<String>,
): StoredWallet {
    // Blank labels fall back to a numbered default name
    val name = label.value.trim().ifBlank { "账户 ${index + 1}" }
    // Example: index 0 with a blank label stores the name 账户 1.
    return ctx.store.addWallet(
        keys.address, keys.publicKey, keys.privateKey,
        name,
        mnemonic, family, index,
    )
}
