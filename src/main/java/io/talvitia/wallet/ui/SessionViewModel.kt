package io.talvitia.wallet.ui

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.talvitia.wallet.chain.ChainApi
import io.talvitia.wallet.chain.ExplorerApi
import io.talvitia.wallet.chain.NodeConfig
import io.talvitia.wallet.wallet.Contact
import io.talvitia.wallet.wallet.ContactStore
import io.talvitia.wallet.wallet.StoredWallet
import io.talvitia.wallet.wallet.WalletStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Session state: the stored wallets and the selected one, contacts, and the chain and explorer APIs
 * for the current node.
 */
class SessionViewModel(
    app: Application,
) : AndroidViewModel(app) {
    val store = WalletStore(app)
    val wallets: SnapshotStateList<StoredWallet> = mutableStateListOf<StoredWallet>()
    val selected: MutableState<StoredWallet?> = mutableStateOf<StoredWallet?>(null)
    val contacts: SnapshotStateList<Contact> = mutableStateListOf<Contact>()

    // Both APIs are recreated whenever the node URL changes.
    private val apiState = MutableStateFlow(ChainApi.forBaseUrl(NodeConfig.urlState.value))
    val api: StateFlow<ChainApi> = apiState
    private val explorerState = MutableStateFlow(ExplorerApi.forBaseUrl(NodeConfig.explorerApiUrl()))
    val explorer: StateFlow<ExplorerApi> = explorerState

    init {
        viewModelScope.launch {
            // StateFlow replays its current value, so both APIs are rebuilt once at start, then on
            // each URL change, until the ViewModel is cleared.
            NodeConfig.urlState.collect { u ->
                apiState.value = ChainApi.forBaseUrl(u)
                explorerState.value = ExplorerApi.forBaseUrl(NodeConfig.explorerApiUrl(u))
            }
        }

        // Disk reads run on IO, and the snapshot lists are only changed back on Main.
        viewModelScope.launch(Dispatchers.IO) {
            val loadedWallets = store.listWallets()
            val loadedContacts = ContactStore(getApplication()).list()
            withContext(Dispatchers.Main) {
                wallets.addAll(loadedWallets)
                // Keeps a selection made before loading finished.
                if (selected.value == null) selected.value = wallets.firstOrNull()
                contacts.addAll(loadedContacts)
            }
        }
    }

    /**
     * Re-reads the persisted wallets. Pass [selectAddress] to select a specific wallet; when it is
     * null or not found, the current selection is kept, and if that wallet no longer exists the
     * first one is selected.
     */
    fun reloadWallets(selectAddress: String? = null) {
        // This reads on the caller's thread, unlike the initial load.
        val list = store.listWallets()
        // The address is captured before clearing, since the selected object may be absent from
        // the new list.
        val keepAddress = selected.value?.address
        wallets.clear()
        wallets.addAll(list)
        val requested = selectAddress?.let { address -> list.firstOrNull { it.address == address } }
        // With wallets A, B and selection B, reloadWallets("X") keeps B; if B was deleted, A is
        // selected; with an empty list, the selection becomes null.
        selected.value = requested ?: list.firstOrNull { it.address == keepAddress } ?: list.firstOrNull()
    }

    fun reloadContacts() {
        val list = ContactStore(getApplication()).list()
        contacts.clear()
        contacts.addAll(list)
    }
}
