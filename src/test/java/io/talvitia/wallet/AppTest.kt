package io.talvitia.wallet

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.talvitia.wallet.crypto.Crypto
import io.talvitia.wallet.stubs.host.AppHost
import io.talvitia.wallet.stubs.node.Genesis
import io.talvitia.wallet.stubs.node.StubNode
import io.talvitia.wallet.wallet.StoredWallet
import io.talvitia.wallet.wallet.WalletStore
import org.junit.After
import org.junit.Rule

/** The app started as its host starts it (MainActivity, a fresh stand-in node), driven through its UI. */
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    protected lateinit var node: StubNode
    protected val context: Context get() = ApplicationProvider.getApplicationContext()

    /** A wallet already in the app's store, from a known private key. */
    protected fun storedWallet(privateKey: String, label: String): StoredWallet {
        val keys = Crypto.walletFromPrivateKey(privateKey)
        return WalletStore(context).addWallet(keys.address, keys.publicKey, keys.privateKey, label)
    }

    protected fun launch(genesis: Genesis = Genesis()): ActivityScenario<MainActivity> {
        node = AppHost.start(genesis)
        // AndroidX keeps the first Application in a static view-model factory; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    @After fun stopNode() { if (::node.isInitialized) node.close() }

    protected fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
        compose.waitUntil(timeoutMs) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
}
