/*
 * Drives the settings tab of the launched app through Compose semantics against stub nodes,
 * checking node selection, chain status, the about row and the address book. The extension
 * openSettingsRow opens the tab, waits for the list and taps a row by position, so each test
 * depends on the row order given in its doc comment. Persisted state is read back from
 * SharedPreferences, NodeConfig and ContactStore, so the tests check what the UI stored as well as
 * what it shows.
 */
package io.talvitia.wallet.ui

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.Role
import io.talvitia.wallet.AppTest
import io.talvitia.wallet.chain.NodeConfig
import io.talvitia.wallet.stubs.node.Genesis
import io.talvitia.wallet.stubs.node.StubNode
import io.talvitia.wallet.wallet.ContactStore
import io.talvitia.wallet.stubs.host.AppHost
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings tab's row [index] (0 network, 1 wallets, 2 staking, 3 multisig, 4 lock and contacts, 5 chain, 6 about). */
internal fun AppTest.openSettingsRow(index: Int) {
    compose.onNodeWithContentDescription("设置").performSemanticsAction(SemanticsActions.OnClick)
    // The about row's label appearing exactly once shows that the settings list has been composed;
    // before that, the index below would count the wrong nodes.
    compose.waitUntil(10_000) { compose.onAllNodes(hasText("版本与链信息")).fetchSemanticsNodes().size == 1 }
    // Only clickable nodes without a content description are counted, which leaves out the tab
    // that was just found by its description, so index 0 is the first settings row.
    compose.onAllNodes(hasClickAction() and !SemanticsMatcher.keyIsDefined(SemanticsProperties.ContentDescription))[index]
        .performSemanticsAction(SemanticsActions.OnClick) // the floating bottom bar covers the lower rows
}

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {
    /**
     * Re-queried on each access. On the node page the test relies on their order: index 1 tests
     * the typed URL, index 0 keeps it and index 2 opens the explorer.
     */
    private val buttons get() = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))

    @Test fun nodePageTestsKeepsAUrlTheNextCallsUseAndOpensTheExplorer() {
        // A second stub node with a different chain id gives the test a reachable URL whose
        // answers differ from those of the app's own node.
        StubNode(Genesis(chainId = "talvitia-other")).start().use { other ->
            launch(Genesis(chainId = "talvitia-demo")).use { scenario ->
                val kept = { context.getSharedPreferences("talvitia_node", Context.MODE_PRIVATE).getString("url", null) }
                openSettingsRow(0)
                val url = compose.onNode(hasSetTextAction())
                compose.onAllNodes(isSelectable())[2].tap() // a preset fills the field
                url.assert(hasText(NodeConfig.LOCAL_URL))
                // Nothing is expected to listen on port 1 of the loopback address, so testing it
                // must end in the connection-failure message.
                url.performTextReplacement("http://127.0.0.1:1")
                buttons[1].tap()
                waitForText("Failed to connect", substring = true)
                url.performTextReplacement(other.baseUrl)
                buttons[1].tap()
                waitForText("chain_id：talvitia-other0")
                assertEquals(node.baseUrl, kept()) // tested, not yet kept
                buttons[0].tap()
                assertEquals(other.baseUrl, kept())
                waitForText("other") // the chain label, read from the new node
                buttons[2].tap()
                // Opening the explorer starts an ACTION_VIEW intent, which Robolectric records
                // instead of launching, so the shadow can hand it back.
                scenario.onActivity {
                    val started = shadowOf(it).nextStartedActivity
                    assertEquals(Intent.ACTION_VIEW, started.action)
                    assertEquals("https://explorer.chain.example/", started.dataString)
                }
            }
        }
    }

    @Test fun chainStatusShowsTheNodesStateOnEachTab() {
        // A 20-byte hex address; the validator list shows it shortened to its first eight and last
        // four characters, "0x111111…1111".
        val validator = "0x" + "11".repeat(20)
        // The expected "质押 50 FAR" means the displayed stake is selfStake divided by 10^8:
        // 5_000_000_000 / 100_000_000 = 50.
        launch(Genesis(chainId = "talvitia-demo", validators = listOf(Genesis.Validator(validator, selfStake = 5_000_000_000)))).use {
            openSettingsRow(5)
            waitForText("talvitia-demo")
            compose.onNodeWithText("1 个").assertExists() // consensus validators
            compose.onNodeWithText("1 / 1").assertExists() // storage miners / active
            compose.onNodeWithText("验证者").tap()
            waitForText("验证者（1）")
            compose.onNodeWithText("0x111111…1111").assertExists()
            compose.onNodeWithText("质押 50 FAR", substring = true).assertExists()
            compose.onNodeWithText("存储").tap()
            waitForText("存储节点（1）")
            compose.onNodeWithText("治理").tap()
            waitForText("新链暂未提供治理端点")
        }
    }

    /**
     * Holds the overview's /status request at a proxy, switches to the governance tab while that
     * request is pending, then checks that the late answer does not replace the governance
     * message.
     */
    @Test fun aStatusFetchLeftForTheGovernanceTabLeavesThatTabWithoutAnError() {
        val (asked, answered) = CountDownLatch(1) to CountDownLatch(1)
        var holding = false
        // The predicate matches only /status and only after holding is set, so the status read at
        // start passes straight through; asked and answered are one-shot latches the test waits
        // on.
        val proxy = holdingProxy(3_000, asked, answered) { path, _ -> holding && path == "/status" }
        node = AppHost.start(Genesis(chainId = "talvitia-demo"))
        // The app is pointed at the proxy before start(), so each of its requests passes through
        // the proxy.
        NodeConfig.setUrl(context, "http://127.0.0.1:${proxy.address.port}")
        try {
            start().use {
                compose.onNodeWithContentDescription("设置").tap()
                waitForText("demo") // the chain label, read at start
                holding = true
                openSettingsRow(5)
                // Calling waitForIdle inside the condition lets the composition run until the held
                // /status request has reached the proxy and counted asked down.
                compose.waitUntil(10_000) { compose.waitForIdle(); asked.count == 0L }
                compose.onNodeWithText("治理").tap() // cancels the overview's fetch
                waitForText("新链暂未提供治理端点")
                // Once answered reaches zero, the proxy has let the held request go, so any effect
                // of the late response must show during the next check.
                assertTrue(answered.await(10, TimeUnit.SECONDS))
                // waitUntil throws when its timeout passes, so runCatching fails exactly when the
                // governance message stays on screen for the full 2 seconds; if the message
                // vanished, the call would succeed and the assertion would fail.
                assertFalse(runCatching { compose.waitUntil(2_000) { compose.onAllNodes(hasText("新链暂未提供治理端点")).fetchSemanticsNodes().isEmpty() } }.isSuccess)
            }
        } finally {
            // Stopped in finally so the proxy's port is released even when an assertion fails.
            proxy.stop(0)
        }
    }

    @Test fun theFallbackNodeChosenFromTheListStaysChosen() {
        // The URL half of the second entry in the network list; it is set and read back without
        // launching the UI.
        val fallback = NodeConfig.networks()[1].second
        NodeConfig.setUrl(context, fallback)
        assertEquals(fallback, NodeConfig.url(context))
    }

    @Test fun aboutShowsTheVersionAndTheChain() {
        launch(Genesis(chainId = "talvitia-demo")).use {
            openSettingsRow(6)
            waitForText("1.0（build 1", substring = true)
            waitForText("chain_id talvitia-demo0")
        }
    }

    /**
     * Pairs come back in the store's list order, so the equality checks below also check ordering.
     */
    private fun contacts() = ContactStore(context).list().map { it.address to it.name }

    @Test fun addressBookAddsRenamesAndDeletesContactsAndTheTransferFormOffersThem() {
        val (address, other) = "0x" + "ab".repeat(20) to "0x" + "cd".repeat(20)
        storedWallet("0x" + "11".repeat(32), "main")
        launch().use {
            openSettingsRow(4)
            val fields = compose.onAllNodes(hasSetTextAction())
            fun add(name: String, at: String) {
                fields[0].performTextReplacement(name); fields[1].performTextReplacement(at)
                compose.onNodeWithText("添加联系人").tap()
            }
            // "0x1234" is too short for an address, so this add is refused with the format message
            // and nothing is stored.
            add("Alice", "0x1234")
            waitForText("地址格式不正确", substring = true)
            add("Alice", " $address ")
            waitForText("已添加")
            assertEquals(listOf(address to "Alice"), contacts()) // the address kept trimmed
            add("Bob", address) // the same address again renames
            add("Carol", other)
            // Bob replaced Alice at the same address instead of adding a row, and Carol, added
            // last, is listed first.
            assertEquals(listOf(other to "Carol", address to "Bob"), contacts())
            // The first delete button belongs to the first row, which is Carol's.
            compose.onAllNodesWithText("删除")[0].tap()
            compose.onNodeWithText("Carol").assertDoesNotExist()
            assertEquals(listOf(address to "Bob"), contacts())

            compose.onNodeWithContentDescription("钱包").tap()
            // The home's action tiles are clickable nodes whose content description is a single
            // empty string, so they are told apart only by position.
            val tiles = hasClickAction() and SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf(""))
            compose.waitUntil(10_000) { compose.onAllNodes(tiles).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(tiles)[0].tap() // send
            waitForText("收款方地址 / 昵称")
            // Alice's name is gone after the rename, so only Bob is offered as a recipient;
            // tapping him must fill the recipient field with his address.
            compose.onNodeWithText("Alice").assertDoesNotExist()
            compose.onNodeWithText("Bob").tap()
            compose.onNode(hasSetTextAction() and hasText(address)).assertExists()
        }
    }
}
