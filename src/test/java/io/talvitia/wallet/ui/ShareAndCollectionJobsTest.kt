package io.talvitia.wallet.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import io.talvitia.wallet.AppTest
import io.talvitia.wallet.MainActivity
import io.talvitia.wallet.chain.ChainApi
import io.talvitia.wallet.data.PrivateStorage
import io.talvitia.wallet.data.StoragePipeline
import io.talvitia.wallet.data.bytesSource
import io.talvitia.wallet.stubs.node.Genesis
import java.io.File
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The share and collection jobs of the data tab (J42-J51), driven through the app's UI against the stand-in node and miner. */
@RunWith(RobolectricTestRunner::class)
class ShareAndCollectionJobsTest : AppTest() {
    /** Compose's standard test dispatcher: the tabs' coroutines resume on the main thread after their I/O, as on a device. */
    @get:Rule override val compose: ComposeTestRule = AndroidComposeTestRule<TestRule, ComponentActivity>(TestRule { base, _ -> base }, EmptyCoroutineContext, true) {
        error("the test launches its activity itself")
    }
    private val owner by lazy { storedWallet(OWNER_KEY, "主钱包") }
    private val friend by lazy { storedWallet(FRIEND_KEY, "朋友") }
    private val secret = Random(7).nextBytes(40_000)
    private val silent = object : StoragePipeline.Progress { override fun report(stage: String, detail: String) {} }

    /** The app on the data tab's [tab], the owner's file [name] uploaded (private or public) before; returns its intent id. */
    private fun openWith(tab: String, name: String, bytes: ByteArray, private: Boolean): Pair<ActivityScenario<MainActivity>, String> {
        val funds = mapOf(owner.address to 1_000_000_000_000L) // the owner is stored first: the wallet selected at start
        friend
        val scenario = launch(Genesis(balances = funds))
        val id = upload(name, bytes, private)
        compose.onNodeWithContentDescription("数据").tap()
        openTab(tab)
        return scenario to id
    }

    private fun upload(name: String, bytes: ByteArray, private: Boolean): String = runBlocking {
        val api = ChainApi(node.baseUrl)
        if (private) PrivateStorage.uploadPrivateFile(api, owner.address, OWNER_KEY, bytesSource(bytes, name), 1, 1, 30 * 86_400L, silent).intentId
        else StoragePipeline.upload(api, owner.address, OWNER_KEY, bytesSource(bytes, name), 1, 1, 30 * 86_400L, silent).intentId
    }

    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).tap()
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label, substring = true))
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))

    /** The share tab's result text, after its [prefix]. */
    private fun shownAfter(prefix: String): String {
        waitForText(prefix, substring = true, timeoutMs = 30_000)
        return compose.onNode(hasText(prefix, substring = true)).fetchSemanticsNode().config
            .let { c -> c[SemanticsProperties.Text].joinToString("") }
            .lines().first { prefix in it }.substringAfter(prefix).trim()
    }

    /** Makes the stored wallet [label] the selected one, then opens the data tab's file view. */
    private fun switchTo(label: String) {
        compose.onNodeWithContentDescription("钱包").tap()
        compose.onNodeWithContentDescription("切换账户").tap()
        compose.onNodeWithText(label).tap()
        compose.onNodeWithContentDescription("数据").tap()
        openTab("文件")
    }

    /** The data tab's view [name] (文件, 分享 or 集合), from its chips above the view. */
    private fun openTab(name: String) = compose.onAllNodes(hasText(name) and hasClickAction()).onFirst().tap()

    /** Opens [link] (with [code] typed, if any) from the file view; the transfer model once it has stopped. */
    private fun open(scenario: ActivityScenario<MainActivity>, link: String, code: String = ""): TransferViewModel {
        compose.onNodeWithText("打开分享链接 / 用 intent 下载").tap()
        field("分享链接或 intent ID").performTextReplacement(link)
        if (code.isNotEmpty()) field("访问码").performTextReplacement(code)
        inDialog("下载").tap()
        lateinit var transfers: TransferViewModel
        scenario.onActivity { transfers = ViewModelProvider(it)[TransferViewModel::class.java] }
        compose.waitUntil(60_000) { compose.waitForIdle(); !transfers.busy }
        return transfers
    }

    /** Opens [link] and saves what it gives: the decrypted file's bytes. */
    private fun saved(scenario: ActivityScenario<MainActivity>, link: String, code: String = ""): ByteArray {
        open(scenario, link, code)
        val out = File.createTempFile("opened", ".bin")
        answerPicker(scenario, savable(out), 60_000)
        waitForText("已保存 secret.bin", timeoutMs = 30_000)
        return out.readBytes()
    }

    /** Opens [link] and expects a refusal: no file to save, the app's message. */
    private fun refused(scenario: ActivityScenario<MainActivity>, link: String, code: String): String =
        open(scenario, link, code).let { assertNull(it.readyFile); it.message.also { m -> waitForText(m) } }

    @Test fun aPasscodeShareOpensWithItsCodeInAnotherWalletIsListedAndNoLongerOpensOnceRevoked() {
        val (scenario, id) = openWith("分享", "secret.bin", secret, private = true)
        scenario.use {
            // J43: the code and link shown; the link holds no key, the code is given apart.
            field("目标 Intent ID").performTextReplacement(id)
            compose.onNodeWithText("生成访问码分享").tap()
            val code = shownAfter("访问码：")
            val link = shownAfter("链接：")
            // J45: listed among my shares.
            waitForText("passcodeshare-1")
            // J42: another wallet opens it with the code, and not with a wrong one.
            switchTo("朋友")
            assertTrue(refused(scenario, link, code.reversed()).isNotEmpty())
            assertArrayEquals(secret, saved(scenario, link, code))
            // J46: revoked by the owner, it no longer opens.
            switchTo("主钱包")
            openTab("分享")
            waitForText("passcodeshare-1")
            compose.onNode(hasText("") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).tap() // its label is empty
            waitForText("已撤销分享 share-1", timeoutMs = 30_000)
            switchTo("朋友")
            assertEquals("share not found", refused(scenario, link, code))
        }
    }

    @Test fun aShareToAnAddressOpensForThatAddresssWalletFromTheLinkAlone() {
        val (scenario, id) = openWith("分享", "secret.bin", secret, private = true)
        scenario.use {
            field("目标 Intent ID").performTextReplacement(id)
            field("接收方地址").performTextReplacement(friend.address)
            compose.onNodeWithText("分享给该地址").tap()
            val link = shownAfter("链接（含密钥片段，仅对方可用）：")
            waitForText("addressshare-1")
            switchTo("朋友")
            assertArrayEquals(secret, saved(scenario, link))
        }
    }

    @Test fun aCollectionWithTwoAttachedFilesListsAndDownloadsBoth() {
        val photo = Random(8).nextBytes(30_000)
        val (scenario, first) = openWith("集合", "secret.bin", secret, private = true)
        scenario.use {
            upload("photo.jpg", photo, private = false)
            // J47/J48: created, then listed.
            field("集合名称").performTextReplacement("相册")
            field("描述").performTextReplacement("假期")
            click("创建集合")
            waitForText("集合已创建 · col-1", timeoutMs = 30_000)
            waitForText("假期 · col-1")
            // J50: both files attached, picked among my finalized uploads.
            for ((n, name) in listOf("secret.bin", "photo.jpg").withIndex()) {
                compose.onNodeWithText("挂文件").tap()
                compose.onNode(hasText(name) and hasClickAction() and hasAnyAncestor(isDialog())).tap()
                inDialog("确定").tap()
                waitForText("已挂入集合 · record rec-${n + 1}", timeoutMs = 30_000)
            }
            // J49: its files listed.
            compose.onAllNodes(hasText("文件") and hasClickAction()).onLast().tap()
            waitForText("photo.jpg"); waitForText("secret.bin")
            waitForText("intent ${first.take(16)}", substring = true)
            // J51: the whole collection downloaded, each file saved where the user picks.
            compose.onNodeWithText("全部下载").tap()
            for ((name, bytes) in listOf("secret.bin" to secret, "photo.jpg" to photo)) {
                val out = File.createTempFile("saved", ".bin")
                answerPicker(scenario, savable(out), 60_000)
                compose.waitUntil(30_000) { out.length() == bytes.size.toLong() }
                assertArrayEquals(name, bytes, out.readBytes())
            }
        }
    }

    private companion object {
        val OWNER_KEY = "0x" + "6b".repeat(32)
        val FRIEND_KEY = "0x" + "7c".repeat(32)
    }
}
