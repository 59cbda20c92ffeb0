/*
 * Checks sending, refused sends, scanning and history against a test node where a transfer has a
 * known fee. Each test stores Alice's wallet with 5 FAR and launches through AppTest. Pages are
 * reached through the wallet page's unlabelled action tiles, picked by position. nodeCall reads
 * from or posts to the node directly, both to check balances and histories after the UI acts and
 * to seed history without the UI. Scanner and save-dialog results are answered through
 * Robolectric's shadow of the activity.
 */
package io.talvitia.wallet

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import org.junit.Rule
import org.junit.rules.TestRule
import kotlin.coroutines.EmptyCoroutineContext
import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.google.zxing.client.android.Intents
import io.talvitia.wallet.crypto.Crypto
import io.talvitia.wallet.stubs.node.Genesis
import io.talvitia.wallet.ui.GF_UNITS
import io.talvitia.wallet.wallet.ContactStore
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TransferAndHistoryTest : AppTest() {
    /**
     * The compose rule with compose's standard test dispatcher: a coroutine the UI launched resumes on the main
     * thread after its I/O, as on a device (the unconfined default resumes it on the I/O thread, where navigation
     * refuses to run), so the form can go back once the transfer is sent.
     */
    @get:Rule override val compose: ComposeTestRule = AndroidComposeTestRule<TestRule, ComponentActivity>(TestRule { base, _ -> base }, EmptyCoroutineContext, true) {
        // Never called, since tests launch MainActivity through AppTest; the error makes any other
        // use fail at once.
        error("the test launches its activity itself")
    }

    /**
     * Checksum form, so it matches the address text the app shows, copies and exports.
     */
    private val bob = Crypto.toChecksumAddress("0x" + "22".repeat(20))
    /** Transfers cost 0.003 FAR here: base fee 200000 at 1.5x. */
    private val genesisFee = 300_000L

    private fun launchWithAlice(): Pair<String, ActivityScenario<MainActivity>> {
        val alice = storedWallet("0x" + "11".repeat(32), "Alice").address
        // A base fee of 200000 times the multiplier 15000 over 10000 gives 300000 units, the
        // genesisFee above.
        return alice to launch(Genesis(balances = mapOf(alice to 5 * GF_UNITS), baseFee = 200_000, feeMultipliers = mapOf("transfer" to 15_000)))
    }

    /** The wallet page's action tiles (send, receive, history, manage) have empty labels: told apart by position. */
    private fun tile(index: Int) {
        val tiles = hasClickAction() and SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf(""))
        // Waits until there are enough tiles for the index, since the page may still be loading.
        compose.waitUntil(10_000) { compose.onAllNodes(tiles).fetchSemanticsNodes().size > index }
        compose.onAllNodes(tiles)[index].performClick()
    }

    /** Taps [text] by its click action: scrolled into view, it may still sit under the floating bottom bar. */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    private fun openSend(to: String, amount: String) {
        tile(0)
        // The fee line showing 0.003 FAR marks the form as loaded with the node's fee.
        waitForText("网络费用 0.003 FAR", substring = true)
        // Fields are found by their hint text; an empty to leaves the recipient blank.
        if (to.isNotEmpty()) compose.onNode(hasSetTextAction() and hasText("0x…")).performTextInput(to)
        compose.onNode(hasSetTextAction() and hasText("YJ", substring = true)).performTextInput(amount)
    }

    private fun nodeCall(path: String, body: String? = null): JsonObject {
        val c = URL(node.baseUrl + path).openConnection() as HttpURLConnection
        // A body makes the request a POST, otherwise it is a GET; an error status makes
        // inputStream throw.
        if (body != null) c.apply { requestMethod = "POST"; doOutput = true; outputStream.use { it.write(body.toByteArray()) } }
        return Json.parseToJsonElement(c.inputStream.bufferedReader().readText()).jsonObject
    }

    /**
     * The balance is read from the primitive's content, so it parses whether the node sends it
     * quoted or bare.
     */
    private fun balance(a: String) = nodeCall("/accounts/$a")["balance"]!!.jsonPrimitive.content.toLong()
    private fun txs(a: String) = nodeCall("/accounts/$a/txs")["transactions"]!!.jsonArray

    @Test fun sendsATransferThatBothBalancesAndHistoriesShowAndOffersTheRecipientNextTime() {
        val (alice, scenario) = launchWithAlice()
        scenario.use {
            openSend(bob, "1.5")
            click("签名并发送")
            waitForText("3.497") // back on the wallet page: 5 - 1.5 - 0.003
            // 5 × 10^8 − 150000000 − 300000 = 349700000 units, the 3.497 FAR shown above;
            // 150000000 units is 1.5 FAR.
            assertEquals(5 * GF_UNITS - 150_000_000 - genesisFee, balance(alice))
            assertEquals(150_000_000L, balance(bob))
            assertEquals(alice, txs(bob).single().jsonObject["from"]!!.jsonPrimitive.content)
            tile(2)
            waitForText("1.5 FAR")
            // The history row carries the 支出 label for money sent.
            compose.onNodeWithText("支出").assertExists()
            it.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
            // A second send form with no recipient offers Bob, the last recipient, as a chip
            // labelled with the first six characters of his address.
            openSend("", "1")
            click("收款人 ${bob.take(6)}")
            compose.onNode(hasSetTextAction() and hasText(bob)).assertExists()
        }
    }

    @Test fun refusedTransfersShowTheirMessagesAndChangeNothing() {
        val (alice, scenario) = launchWithAlice()
        scenario.use {
            openSend("", "10")
            compose.onNodeWithText("签名并发送").assertIsNotEnabled()
            compose.onNode(hasSetTextAction() and hasText("0x…")).performTextInput(bob)
            click("签名并发送")
            // 10 FAR plus the 0.003 FAR fee, against a balance of 5 FAR.
            waitForText("余额不足：需要 10.003 FAR，当前 5 FAR")
            // A short address and an amount the balance covers, so only the recipient is wrong.
            compose.onNode(hasSetTextAction() and hasText(bob)).performTextReplacement("0x1234")
            compose.onNode(hasSetTextAction() and hasText("10")).performTextReplacement("1")
            click("签名并发送")
            waitForText("to is not an address", substring = true)
            compose.onNode(hasSetTextAction() and hasText("1")).performTextReplacement("100000000000") // 10^19 units, past a Long
            click("签名并发送")
            waitForText("金额必须是正数（最多 8 位小数）")
            // None of the three refusals moved funds, created a transaction or saved Bob as a
            // contact.
            assertEquals(5 * GF_UNITS, balance(alice))
            assertEquals(0, txs(alice).size)
            assertEquals(0, ContactStore(context).list().size)
        }
    }

    @Test fun aScannedCodeFillsTheRecipient() {
        launchWithAlice().second.use { scenario ->
            tile(0)
            waitForText("收款信息")
            // The first clickable node inside the recipient field is its scan control; the check
            // below confirms it starts QrScanActivity.
            compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasSetTextAction() and hasText("0x…"))).onFirst().performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
            scenario.onActivity { a ->
                val scan = shadowOf(a).nextStartedActivityForResult
                assertEquals(QrScanActivity::class.java.name, scan.intent.component?.className)
                // The scanner returns a payment URI with Bob's address and an amount; only the
                // recipient is checked.
                shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "talvitia:$bob?amount=2"))
            }
            waitForText(bob)
        }
    }

    @Test fun historyFiltersByTypeOpensAndCopiesATransactionAndExportsTheShownRowsAsCsv() {
        val (alice, scenario) = launchWithAlice()
        scenario.use {
            // These requests go straight to the node, not through the app, with fixed signature
            // and public key fields.
            val signed = """"signature":"0x01","public_key":"0x02""""
            val txId = nodeCall("/transfer", """{"from":"$alice","to":"$bob","amount":150000000,"nonce":0,"fee":$genesisFee,$signed}""")["tx_id"]!!.jsonPrimitive.content
            // An agent-key registration with nonce 1 gives Alice a second history entry of another
            // type.
            nodeCall("/agent-keys", """{"master":"$alice","agent_pub":"0x03","permissions":["upload"],"nonce":1,$signed}""")
            tile(2)
            waitForText("已显示最近 2 条", substring = true)
            compose.onAllNodes(hasText("转账")).onFirst().performClick()
            waitForText("已显示最近 1 条", substring = true)
            // The only "Agent Key" text left is the filter chip, so the agent-key row is hidden.
            assertEquals(1, compose.onAllNodes(hasText("Agent Key")).fetchSemanticsNodes().size) // the filter chip alone

            val out = File(context.filesDir, "history.csv")
            click("导出 CSV")
            it.onActivity { a ->
                val save = shadowOf(a).nextStartedActivityForResult
                assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.action)
                // Robolectric can't open a file URI's descriptor on this JDK: the resolver is handed the file's stream.
                shadowOf(a.contentResolver).registerOutputStreamSupplier(Uri.fromFile(out)) { out.outputStream() }
                shadowOf(a).receiveResult(save.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
            }
            waitForText("已保存", substring = true)
            val rows = out.readLines()
            assertEquals("time,type,direction,amount_gf,counterparty,block_height,event_id,transaction_hash", rows[0])
            // A header and one row: the export holds only the rows the filter shows.
            assertEquals(2, rows.size)
            // The time column is dropped because it varies; the amount prints with eight decimals,
            // followed by Bob, block height 1, event id 0 and the transaction id.
            assertEquals("transfer,out,1.50000000,$bob,1,0,$txId", rows[1].substringAfter(','))

            click("1.5 FAR")
            waitForText("转出详情")
            click("复制地址")
            val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
            assertEquals(bob, clip.getItemAt(0).text.toString())
            click("查看区块浏览器")
            // The explorer link ends in the transaction id the node returned.
            it.onActivity { a -> assertEquals("https://texplorer.example/tx/$txId", shadowOf(a).nextStartedActivity.dataString) }
            // From here Robolectric refuses to start an activity that nothing resolves, so the
            // second tap finds no browser.
            shadowOf(context as Application).checkActivities(true) // no browser to open the link
            click("查看区块浏览器")
            compose.onNodeWithText("关闭").performClick()
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("转出详情")).fetchSemanticsNodes().isEmpty() }
            // The no-browser message must still show after the details have closed.
            waitForText("没有可打开链接的浏览器应用")
        }
    }
}
