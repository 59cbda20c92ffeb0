/*
 * Drives the data tab's file jobs through the UI against a node started per test. It covers public
 * and private uploads, cancelling, running over the balance, exporting the list, and the renew,
 * access, fund and terminate actions on a file's details. Some files are uploaded straight through
 * StoragePipeline with the owner's key, so a test can start from a finalized deal. The node's JSON
 * endpoints are read to confirm what each screen did. The last test puts a delaying proxy in front
 * of the node to check that a slow, stale quote cannot replace a newer one.
 */
package io.talvitia.wallet.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import io.talvitia.wallet.AppTest
import io.talvitia.wallet.MainActivity
import io.talvitia.wallet.chain.ChainApi
import io.talvitia.wallet.chain.NodeConfig
import io.talvitia.wallet.data.StoragePipeline
import io.talvitia.wallet.data.StoragePipeline.SEGMENT_SIZE
import io.talvitia.wallet.data.bytesSource
import io.talvitia.wallet.stubs.host.AppHost
import io.talvitia.wallet.stubs.node.Genesis
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.long
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The file jobs of the data tab (J32-J41), driven through the app's UI against the stand-in node and miner. */
@RunWith(RobolectricTestRunner::class)
class FileJobsTest : AppTest() {
    /**
     * Lazy, so the wallet is stored on first use inside a test rather than when the instance is
     * built.
     */
    private val owner by lazy { storedWallet(KEY, "主钱包") }

    /**
     * The default 1,000,000,000,000 units is 10,000 FAR at 100,000,000 units per FAR.
     */
    private fun openDataTab(units: Long = 1_000_000_000_000): ActivityScenario<MainActivity> =
        launch(Genesis(balances = mapOf(owner.address to units))).also {
            compose.onNodeWithContentDescription("数据").tap()
            waitForText("上传数据")
        }

    /** Picks [bytes] as [name] on the upload screen and starts the upload, private or public. */
    private fun startUpload(scenario: ActivityScenario<MainActivity>, name: String, bytes: ByteArray, private: Boolean) {
        compose.onNodeWithText("上传数据").tap()
        compose.onNodeWithText("拖放文件到此处").tap()
        answerPicker(scenario, pickable(name, bytes))
        waitForText(name)
        // The upload screen starts in private mode, so only public uploads tap the toggle.
        if (!private) compose.onNodeWithContentDescription("私密模式").tap()
        waitForText("上传 · 预计 ", substring = true)
        // The button is found by its label, so the quote must be in before the label is complete.
        quoted()
        compose.onNodeWithText("上传 · 预计 ", substring = true).tap()
    }

    /** Waits for the fee quote on screen ("…" until it is in). */
    private fun quoted() = compose.waitUntil(10_000) { compose.onAllNodes(hasText("…", substring = true)).fetchSemanticsNodes().isEmpty() }

    /**
     * The node lists the owner's intents newest first, which the first test relies on.
     */
    private fun intents() = nodeGet("/user-intents?user=${owner.address}")["intents"]!!.jsonArray.map { it.jsonObject }

    /** A finalized public file of the owner's, uploaded through the pipeline before the app opens the data tab. */
    private fun uploaded(name: String, bytes: ByteArray): String = runBlocking {
        // Uses a 1+1 layout, 30 days in seconds and a Progress that ignores every report.
        StoragePipeline.upload(ChainApi(node.baseUrl), owner.address, KEY, bytesSource(bytes, name), 1, 1, 30 * 86_400L,
            object : StoragePipeline.Progress { override fun report(stage: String, detail: String) {} }).intentId
    }

    private fun intent(id: String) = nodeGet("/intents/$id")
    private fun JsonObject.long(key: String) = this[key]!!.jsonPrimitive.long

    @Test fun uploadsPublicAndPrivateFilesThenListsAndDownloadsThemByteForByte() {
        openDataTab().use { scenario ->
            val files = listOf("plain.bin" to Random(1).nextBytes(SEGMENT_SIZE + 3000), "secret.bin" to Random(2).nextBytes(SEGMENT_SIZE + 5000))
            // Both files span two segments, the second one short.
            for ((name, bytes) in files) {
                startUpload(scenario, name, bytes, private = name == "secret.bin")
                waitForText("上传完成", substring = true, timeoutMs = 60_000)
            }
            // J32: both listed from the node, newest first; the private one carries its encryption.
            waitForText("plain.bin"); waitForText("secret.bin")
            val listed = intents()
            // Expected: names newest first, both finalized, and only the private one with an
            // encryption field.
            assertEquals(listOf("secret.bin", "plain.bin", "finalized", "finalized", true, false),
                listed.map { it["file_name"]!!.jsonPrimitive.content } + listed.map { it["status"]!!.jsonPrimitive.content } +
                    listed.map { "encryption" in it })
            // The private one's key envelope is posted for its owner and its access set.
            val secretId = listed[0]["intent_id"]!!.jsonPrimitive.content
            // Exactly one key envelope is addressed to the owner for the private intent.
            assertEquals(1, nodeGet("/key-envelopes?intent_id=$secretId&recipient=${owner.address}")["envelopes"]!!.jsonArray.size)
            assertEquals("private", intent(secretId)["access_status"]!!.jsonPrimitive.content)
            // J36: each row's download, saved where the user picks, equals what was uploaded.
            for ((row, pair) in files.reversed().withIndex()) {
                // Rows list newest first, so reversing the files pairs row 0 with secret.bin.
                compose.onAllNodesWithText("下载")[row].tap()
                val out = File.createTempFile("saved", ".bin")
                answerPicker(scenario, savable(out), 60_000)
                waitForText("已保存 ${pair.first}", timeoutMs = 60_000)
                assertArrayEquals(pair.second, out.readBytes())
            }
        }
    }

    @Test fun cancellingAnUploadStopsItWithoutAFinalizedDeal() {
        openDataTab().use { scenario ->
            startUpload(scenario, "big.bin", Random(3).nextBytes(3 * SEGMENT_SIZE), private = false)
            // Three full segments keep the upload in its shard stage long enough to cancel it.
            waitForText("上传分片", substring = true, timeoutMs = 60_000)
            compose.onNodeWithText("取消").tap()
            waitForText("任务已取消", timeoutMs = 60_000)
            // The intent stays open: it was created but never finalized.
            assertEquals(listOf("open"), intents().map { it["status"]!!.jsonPrimitive.content })
        }
    }

    @Test fun anUploadAboveTheBalanceIsRefusedWithTheNodesMessage() {
        // 50,000 units cannot cover this upload, and the node's own refusal text must reach the
        // screen.
        openDataTab(units = 50_000).use { scenario ->
            startUpload(scenario, "dear.bin", Random(4).nextBytes(1000), private = false)
            waitForText("insufficient balance: 50000 available", substring = true, timeoutMs = 60_000)
            // After the refusal the intent remains pending.
            assertEquals(listOf("pending"), intents().map { it["status"]!!.jsonPrimitive.content })
        }
    }

    @Test fun exportsTheFileListAsJsonAndCsv() {
        openDataTab().use { scenario ->
            val id = uploaded("report.txt", "quarterly".toByteArray())
            // The file was uploaded outside the app, so the list shows it only after a refresh.
            compose.onNodeWithText("刷新").tap()
            waitForText("report.txt")
            val json = File.createTempFile("files", ".json")
            compose.onNodeWithText("导出 JSON").tap()
            answerPicker(scenario, savable(json))
            waitForText("已保存 ", substring = true)
            val files = Json.parseToJsonElement(json.readText()).jsonObject
            // toString on the JSON number gives its text 1, which is compared with the id and name
            // of the first entry.
            assertEquals(listOf("1", id, "report.txt"), listOf(files["count"].toString()) +
                files["files"]!!.jsonArray[0].jsonObject.let { f -> listOf("intent_id", "file_name").map { f[it]!!.jsonPrimitive.content } })
            val csv = File.createTempFile("files", ".csv")
            compose.onNodeWithText("CSV").tap()
            answerPicker(scenario, savable(csv))
            compose.waitUntil { csv.length() > 0 }
            val lines = csv.readLines()
            assertEquals("intent_id,file_name,file_size,status,storage_status,encrypted,created_at_unix,expires_at_unix,locked_fee,paid_fee,deal_id", lines[0])
            // 9 is the byte length of the text quarterly. The later columns vary, so only the
            // prefix is checked.
            assertTrue(lines[1], lines[1].startsWith("$id,report.txt,9,finalized,healthy,false,"))
        }
    }

    @Test fun detailsShowHealthAndTheDealActionsChangeTheNode() {
        openDataTab().use {
            val id = uploaded("deal.bin", Random(5).nextBytes(50_000))
            compose.onNodeWithText("刷新").tap()
            waitForText("deal.bin")
            compose.onNodeWithText("详情").tap()
            // The 1+1 layout counts two shards, and any one of them is enough.
            waitForText("2/2 可用 · 缺失 0（最少需 1）", substring = true)
            waitForText("2 / 2 已提交")
            // J38: renew by the 7 days chosen.
            val before = intent(id)
            compose.onNodeWithText("续期").tap()
            compose.onNodeWithText("7天").tap()
            quoted()
            compose.onNodeWithText("签名并提交").tap()
            waitForText("已续期至", substring = true)
            val renewed = intent(id)
            // The 7-day option moves expiry by exactly 604,800 seconds and locks more fee.
            assertEquals(7 * 86_400L, renewed.long("expires_at_unix") - before.long("expires_at_unix"))
            assertTrue(renewed.long("locked_fee") > before.long("locked_fee"))
            // J40: the access policy chosen.
            compose.onNodeWithText("访问策略").tap()
            compose.onNodeWithText("受限").tap()
            compose.onNodeWithText("签名并提交").tap()
            waitForText("访问策略已更新：restricted")
            assertEquals("restricted", intent(id)["access_status"]!!.jsonPrimitive.content)
            // J41: the permanent fund topped up by the amount typed.
            compose.onNodeWithText("永久基金").tap()
            compose.onNodeWithText("金额 (FAR)").performTextReplacement("2.5")
            compose.onNodeWithText("签名并提交").tap()
            waitForText("追加基金")
            // 2.5 FAR becomes 250,000,000 units in the fund.
            assertEquals(250_000_000L, intent(id).long("permanent_fund_balance"))
            // J39: terminated, the shards deleted.
            compose.onNodeWithText("终止").tap()
            compose.onNodeWithText("签名并提交").tap()
            waitForText("1 / 1 已完成") // one delete task: a 1+1 layout's parity shard is its data shard
            assertEquals("terminated", intent(id)["status"]!!.jsonPrimitive.content)
        }
    }

    @Test fun aLateQuoteForTheEarlierDurationLeavesTheNewRenewalFeeShown() {
        // In front of the node: a proxy that holds back the answer to the 30-day quote for 4 s.
        val (lateAsked, lateAnswered) = CountDownLatch(1) to CountDownLatch(1)
        // Only a quote request whose body holds 2592000 (30 days in seconds) is held back for 4 s.
        // The latches mark when that request arrived and when its answer went out.
        val proxy = holdingProxy(4_000, lateAsked, lateAnswered) { path, body -> path == "/storage/quote" && "${30 * 86_400L}" in body }
        // The node is started here rather than by launch, so the app can be pointed at the proxy
        // before it starts.
        node = AppHost.start(Genesis(balances = mapOf(owner.address to 1_000_000_000_000)))
        NodeConfig.setUrl(context, "http://127.0.0.1:${proxy.address.port}")
        try {
            start().use {
                compose.onNodeWithContentDescription("数据").tap()
                waitForText("上传数据")
                uploaded("late.bin", Random(6).nextBytes(50_000))
                compose.onNodeWithText("刷新").tap()
                waitForText("late.bin")
                compose.onNodeWithText("详情").tap()
                waitForText("2 / 2 已提交")
                compose.onNodeWithText("续期").tap() // quotes 30 days
                // Waits until the 30-day quote has reached the proxy, so the 7-day quote is surely
                // sent after it.
                compose.waitUntil(10_000) { compose.waitForIdle(); lateAsked.count == 0L }
                compose.onNodeWithText("7天").tap()
                quoted()
                // The stale 30-day answer arrives only after the 7-day quote is already shown.
                assertTrue(lateAnswered.await(10, TimeUnit.SECONDS))
                // This wait must time out: if the late answer put the quote back to loading, the …
                // marker would show.
                assertFalse(runCatching { compose.waitUntil(2_000) { compose.onAllNodes(hasText("…")).fetchSemanticsNodes().isNotEmpty() } }.isSuccess)
            }
        } finally {
            // Stops the proxy even when the test fails, freeing its port.
            proxy.stop(0)
        }
    }

    private companion object {
        val KEY = "0x" + "5a".repeat(32)
    }
}
