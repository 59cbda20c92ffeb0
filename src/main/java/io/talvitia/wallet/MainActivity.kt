package io.talvitia.wallet

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.CompositionLocalProvider
import androidx.fragment.app.FragmentActivity
import io.talvitia.wallet.chain.NodeConfig
import io.talvitia.wallet.crypto.Crypto
import io.talvitia.wallet.data.ApiCache
import io.talvitia.wallet.ui.SessionViewModel
import io.talvitia.wallet.ui.TransferViewModel
import io.talvitia.wallet.ui.localSession
import io.talvitia.wallet.ui.localTransfers
import io.talvitia.wallet.ui.theme.TalvitiaTheme

class MainActivity : FragmentActivity() {
    private val session: SessionViewModel by viewModels()
    private val transfers: TransferViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs before setContent, so composition starts only after cache and node setup return.
        ApiCache.init(this)
        NodeConfig.url(this)
        // Load the BIP-39 English wordlist from assets; failures are ignored.
        runCatching {
            // Lines are trimmed and blanks dropped; if the asset cannot be opened, initWordlist is
            // never called.
            Crypto.initWordlist(
                assets.open("bip39_english.txt").bufferedReader().readLines()
                    .map { it.trim() }.filter { it.isNotEmpty() }
            )
        }
        setContent {
            TalvitiaTheme {
                // Screens share these activity-scoped view models, which survive configuration
                // changes.
                CompositionLocalProvider(localSession provides session, localTransfers provides transfers) {
                    TalvitiaApp()
                }
            }
        }
    }
}
