package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import io.talvitia.wallet.chain.ChainApi
import io.talvitia.wallet.chain.ExplorerApi
import io.talvitia.wallet.wallet.Contact
import io.talvitia.wallet.wallet.StoredWallet
import io.talvitia.wallet.wallet.WalletStore

/**
 * Per-screen view of the wallet store and the session state.
 *
 * - [store] is the [WalletStore] passed in.
 * - [api] / [explorer] / [wallets] / [selected] / [contacts] read through to [SessionViewModel].
 * - [reloadWallets] / [reloadContacts] delegate to [SessionViewModel].
 */
class WalletCtx(
    val store: WalletStore,
    private val session: SessionViewModel,
) {
    /**
     * api and explorer read the session's current value on every access, so a replaced instance is
     * seen without rebuilding this object.
     */
    val api: ChainApi get() = session.api.value
    val explorer: ExplorerApi? get() = session.explorer.value
    /**
     * These return the session's own state objects, so writes through them change session state
     * directly.
     */
    val wallets: SnapshotStateList<StoredWallet> get() = session.wallets
    val selected: MutableState<StoredWallet?> get() = session.selected
    val contacts: SnapshotStateList<Contact> get() = session.contacts

    /** Reload the wallet list, optionally selecting the address. Delegates to SessionViewModel.reloadWallets. */
    fun reloadWallets(selectAddress: String? = null) {
        session.reloadWallets(selectAddress)
    }

    /** Reload the contact list. Delegates to SessionViewModel.reloadContacts. */
    fun reloadContacts() {
        session.reloadContacts()
    }
}
