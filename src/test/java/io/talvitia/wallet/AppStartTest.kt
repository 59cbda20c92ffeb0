package io.talvitia.wallet

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ActivityScenario
import io.talvitia.wallet.crypto.Crypto
import io.talvitia.wallet.stubs.host.AppHost
import io.talvitia.wallet.stubs.node.Genesis
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun startsOnTheWalletPageWithTheChainIdAndSwitchesTabs() {
        AppHost.start(Genesis(chainId = "talvitia-demo")).use {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                compose.onNodeWithText("Talvitia 钱包").assertExists()
                assertTrue(Crypto.isWordlistReady)
                for ((tab, title) in listOf("数据" to "数据", "密钥" to "Agent Keys", "设置" to "设置")) {
                    compose.onNodeWithContentDescription(tab).performClick()
                    compose.waitUntil(5_000) { compose.onAllNodes(hasText(title)).fetchSemanticsNodes().isNotEmpty() }
                }
                // The chain label (chain id without its "talvitia-" prefix) shows off the wallet page.
                compose.waitUntil(10_000) { compose.onAllNodes(hasText("demo")).fetchSemanticsNodes().isNotEmpty() }
                scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                compose.waitUntil(5_000) { compose.onAllNodes(hasText("Talvitia 钱包")).fetchSemanticsNodes().isNotEmpty() }
            }
        }
    }
}
