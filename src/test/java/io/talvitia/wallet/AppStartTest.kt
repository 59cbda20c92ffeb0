/*
 * Starts the app on a test node with chain id "talvitia-demo", checks the wallet page's title and
 * that the crypto wordlist is loaded, taps each bottom tab by its content description until its
 * page title shows, then presses back to return to the wallet page.
 */
package io.talvitia.wallet

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.talvitia.wallet.crypto.Crypto
import io.talvitia.wallet.stubs.node.Genesis
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTest() {
    @Test fun startsOnTheWalletPageWithTheChainIdAndSwitchesTabs() {
        launch(Genesis(chainId = "talvitia-demo")).use { scenario ->
            compose.onNodeWithText("Talvitia 钱包").assertExists()
            assertTrue(Crypto.isWordlistReady)
            // Each pair is a tab's content description and the title its page shows; the keys
            // tab's title is in English.
            for ((tab, title) in listOf("数据" to "数据", "密钥" to "Agent Keys", "设置" to "设置")) {
                compose.onNodeWithContentDescription(tab).performClick()
                waitForText(title)
            }
            // The chain label (the chain id without its "talvitia-" prefix) shows off the wallet page.
            waitForText("demo")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitForText("Talvitia 钱包")
        }
    }
}
