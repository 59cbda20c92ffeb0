/*
 * Drives the wallet features of the launched app against a stub node: home balances and tokens,
 * switching, node reset, creating, importing, deriving, deleting, revealing secrets and renaming.
 * Each test seeds wallets directly in WalletStore, launches with a Genesis that funds their
 * addresses, acts through Compose semantics with the small helpers below, then checks the store,
 * SharedPreferences or clipboard. Most waits go through see and waitFor with a 30-second limit
 * because the app loads balances and node state asynchronously.
 */
package io.talvitia.wallet.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import io.talvitia.wallet.AppTest
import io.talvitia.wallet.chain.NodeConfig
import io.talvitia.wallet.crypto.Crypto
import io.talvitia.wallet.stubs.AndroidKeyStoreStub
import io.talvitia.wallet.stubs.host.AppHost
import io.talvitia.wallet.stubs.node.Genesis
import io.talvitia.wallet.wallet.StoredWallet
import io.talvitia.wallet.wallet.WalletStore
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The wallet jobs (J03, J05-J18) driven through the running app against the stand-in node. */
@RunWith(RobolectricTestRunner::class)
class WalletJobsTest : AppTest() {
    /**
     * Fixed private keys; their addresses come from Crypto.walletFromPrivateKey, so tests can fund
     * and find them.
     */
    private val keyA = "4c0883a69102937d6231471b5dbb6204fe5129617082792ae468d01a3f362318"
    private val keyB = "8f2a55949038a9610f50fb23b5883af3b4ecb3c3bb792cbcefbd1542c692be63"
    private val words = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"
    /**
     * A getter: each use builds a new WalletStore on the test context, so each read sees what the
     * app has persisted by then.
     */
    private val store get() = WalletStore(context)

    /** An HD family root in the store: [words] at index 0, its phrase kept as [typed] (as the import keeps it). */
    private fun storedFamily(label: String, typed: String = words): StoredWallet {
        // Installed before anything is written to the store.
        AndroidKeyStoreStub.install()
        // Keys always come from the lowercase words, whatever typed holds, so a family stored with
        // an uppercase phrase still has the index-0 address.
        val k = Crypto.walletFromMnemonic(words.split(" "), 0)
        // The root's own address is passed as its group id with index 0, which the derive test
        // checks against its child's groupId.
        return store.addWallet(k.address, k.publicKey, k.privateKey, label, typed, k.address, 0)
    }

    private fun see(text: String, substring: Boolean = false) = waitForText(text, substring, 30_000)
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).tap()
    /**
     * Text fields are excluded so that a field whose text equals the button's label is never
     * matched in place of the button.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasClickAction() and hasSetTextAction().not() and hasAnyAncestor(isDialog()))
    private fun inMenu(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isPopup())).tap()
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    private fun rowMenu(label: String, item: String) {
        // Finds the 更多 button inside the row that contains label, so rows with identical menus are
        // told apart.
        compose.onNode(hasText("更多") and hasAnyAncestor(hasText(label))).tap()
        inMenu(item)
    }
    /** The controls whose label is left empty, in screen order. */
    private fun unlabelled() = compose.onAllNodes(hasText("") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))
    /**
     * The non-null assertion makes a read before anything was copied throw here.
     */
    private fun clip() = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
    private fun waitGone(text: String) = compose.waitUntil(30_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
    private fun waitFor(ok: () -> Boolean) = compose.waitUntil(30_000, ok)
    /**
     * Opens wallet management from the account chip's menu and waits for its create button, so
     * later lookups run on that page.
     */
    private fun toManage() { compose.onNodeWithContentDescription("切换账户").tap(); inMenu("钱包管理"); see("创建钱包") }

    /**
     * Posts straight to the stub node, bypassing the app, so the node's state changes without the
     * UI knowing; any status other than 200 fails the test.
     */
    private fun nodePost(path: String, body: String) = (URL(node.baseUrl + path).openConnection() as HttpURLConnection).run {
        requestMethod = "POST"; doOutput = true
        outputStream.use { it.write(body.toByteArray()) }
        assertEquals(200, responseCode)
    }

    @Test fun homeShowsBalanceAndTokensRefreshesHidesCopiesAndReceives() {
        val w = storedWallet(keyA, "主账户")
        val payer = Crypto.walletFromPrivateKey(keyB).address
        val token = Genesis.Token("USDX", "Dollar X", "0x" + "11".repeat(20), mapOf(w.address to "12.345678"))
        // Worked numbers: 123_456_789_000 base units show as "1234.5678", the value over 10^8 cut
        // to four decimals (1234.56789 is not rounded up); the token's "12.345678" likewise shows
        // as "12.3456".
        launch(Genesis(balances = mapOf(w.address to 123_456_789_000, payer to 10 * GF_UNITS), tokens = listOf(token))).use {
            see("1234.5678") // J05: base units as Amounts formats them
            see("12.3456 USDX")
            // Moves 5 * GF_UNITS from the funded payer to w at nonce 0; the balance expected after
            // the refresh, 1239.5678, is the earlier 1234.5678 plus 5.
            nodePost("/transfer", """{"from":"$payer","to":"${w.address}","amount":${5 * GF_UNITS},"fee":0,"nonce":0,"signature":"s","public_key":"p"}""")
            unlabelled().onFirst().tap() // the token header's refresh
            see("1239.5678")
            // Both checks are needed: the mask appearing alone would not prove the number has left
            // the screen.
            compose.onNodeWithText("1239.5678").tap() // hide
            see("✱✱✱✱✱✱"); waitGone("1239.5678")
            compose.onNodeWithContentDescription("复制地址").tap() // J06
            assertEquals(w.address, clip().getItemAt(0).text)
            compose.onAllNodes(hasContentDescription("") and hasClickAction())[1].tap() // J07: the receive tile
            see(w.address)
            compose.onNodeWithContentDescription("二维码，主账户").assertExists()
            compose.onNodeWithText("生成失败").assertDoesNotExist()
        }
    }

    @Test fun topBarChipSwitchesTheWalletAndReachesManagement() {
        val a = storedWallet(keyA, "甲")
        val b = storedWallet(keyB, "乙")
        launch(Genesis(balances = mapOf(a.address to GF_UNITS, b.address to 7 * GF_UNITS))).use {
            // Exact match: 甲 holds GF_UNITS, shown as "1"; after the switch, 乙's 7 * GF_UNITS
            // shows as "7".
            see("1")
            compose.onNodeWithContentDescription("切换账户").assertTextEquals("甲").tap()
            inMenu("乙")
            compose.onNodeWithContentDescription("切换账户").assertTextEquals("乙")
            see("7")
            toManage()
            compose.onNode(hasText("乙") and hasText("当前")).assertExists()
        }
    }

    @Test fun aWalletWhoseTokensFailToLoadShowsNoneOfTheFormerWalletsTokens() {
        val a = storedWallet(keyA, "甲")
        storedWallet(keyB, "乙")
        val token = Genesis.Token("USDX", "Dollar X", "0x" + "11".repeat(20), mapOf(a.address to "12.345678"))
        launch(Genesis(tokens = listOf(token))).use {
            see("12.3456 USDX")
            // With the node closed, the next token fetch fails, so the test checks that 甲's list
            // is cleared rather than kept for 乙.
            node.close() // the node goes away
            compose.onNodeWithContentDescription("切换账户").tap()
            inMenu("乙")
            see("代币余额加载失败", substring = true)
            compose.onNodeWithText("12.3456 USDX").assertDoesNotExist()
        }
    }

    @Test fun nodeWarningResetForgetsTheChosenNode() {
        storedWallet(keyB, "主账户")
        // Starting and then closing it leaves the app a URL with nothing behind it, which brings
        // up the unsynced-node warning.
        node = AppHost.start(Genesis()).also { it.close() } // the chosen node does not answer
        start().use {
            see("当前节点可能尚未同步", substring = true)
            // The chosen URL differs from the default, so reaching DEFAULT_URL below proves that
            // the reset acted.
            assertNotEquals(NodeConfig.DEFAULT_URL, NodeConfig.urlState.value)
            unlabelled()[2].tap() // after "default node" and "explorer": reset
            waitFor { NodeConfig.urlState.value == NodeConfig.DEFAULT_URL }
            val prefs = context.getSharedPreferences("talvitia_node", Context.MODE_PRIVATE)
            // The reset removes the "url" key rather than writing the default into it.
            assertTrue(!prefs.contains("url"))
        }
    }

    @Test fun emptyHomeOpensCreateAndImport() {
        launch().use { scenario ->
            see("导入钱包")
            unlabelled().onFirst().tap() // create, whose label is empty
            see("创建新钱包")
            compose.onNodeWithText("钱包管理").assertExists() // the route's title
            // Going back from the create route must return to the empty home before the import
            // button is looked for.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitGone("创建新钱包")
            click("导入钱包")
            see("助记词或私钥仅加密保存在本机，不会上链")
        }
    }

    @Test fun managementListsEveryWalletWithBalancesAndSelects() {
        storedWallet(keyA, "独立")
        val fam = storedFamily("种子")
        val imported = Crypto.walletFromPrivateKey(keyA).address
        launch(Genesis(balances = mapOf(imported to 123_456_789_000, fam.address to 5 * GF_UNITS))).use {
            toManage()
            // Management lists balances formatted as on the home screen, with the unit appended.
            see("1234.5678 FAR"); see("5 FAR")
            compose.onNodeWithText("助记词钱包").assertExists()
            compose.onNodeWithText("导入的私钥").assertExists()
            // 独立, stored first, is the wallet selected at launch; tapping 种子 must move the 当前 mark
            // to it.
            compose.onNode(hasText("独立") and hasText("当前")).assertExists()
            compose.onNode(hasText("种子") and hasClickAction()).tap()
            compose.onNode(hasText("种子") and hasText("当前")).assertExists()
            compose.onNode(hasText("独立") and hasText("当前")).assertDoesNotExist()
        }
    }

    @Test fun createSavesOnlyAfterTheBackupIsConfirmedAndSurvivesARestart() {
        var address = ""
        launch().use {
            see("导入钱包")
            unlabelled().onFirst().tap()
            inDialog("生成").tap()
            see("备份助记词")
            inDialog("放弃").tap() // discarding stores nothing
            waitGone("备份助记词")
            assertTrue(store.listWallets().isEmpty())
            click("创建钱包")
            field("账户名称（可选）").performTextInput("日常")
            inDialog("生成").tap()
            see("备份助记词")
            // Each backup word appears as "N. word"; the text after ". " gives the words in order,
            // twelve of them.
            val shown = compose.onAllNodes(hasText(". ", substring = true)).fetchSemanticsNodes()
                .map { it.config[SemanticsProperties.Text].first().text.substringAfter(". ") }
            assertEquals(12, shown.size)
            // Saving stays disabled until the backup toggle is set, and nothing is stored before
            // that.
            inDialog("保存").assertIsNotEnabled()
            assertTrue(store.listWallets().isEmpty())
            compose.onNode(isToggleable()).tap()
            inDialog("保存").tap()
            waitFor { store.listWallets().size == 1 }
            val saved = store.listWallets().single()
            // The stored mnemonic must equal the shown words joined by single spaces, stored
            // together with the typed label.
            assertEquals("日常" to shown.joinToString(" "), saved.label to store.mnemonic(saved.address))
            address = saved.address
            compose.waitUntil(30_000) { compose.onAllNodes(hasText("日常") and hasText("当前")).fetchSemanticsNodes().isNotEmpty() }
        }
        // The second launch funds the newly created address, and the app must reselect 日常 from
        // storage on its own.
        node.close()
        launch(Genesis(balances = mapOf(address to 42 * GF_UNITS))).use {
            compose.onNodeWithContentDescription("切换账户").assertTextEquals("日常")
            see("42")
        }
    }

    @Test fun importByMnemonicTakesTheAccountIndexAndRefusesAWrongWord() {
        launch().use {
            see("导入钱包")
            fun import(phrase: String, index: String) {
                click("导入钱包")
                field("助记词").performTextReplacement(phrase)
                field("账户序号").performTextReplacement(index)
                inDialog("导入").tap()
            }
            val second = Crypto.walletFromMnemonic(words.split(" "), 1).address
            import(words, "1")
            see(second)
            val first = Crypto.walletFromMnemonic(words.split(" "), 0).address
            import(words.uppercase(), "0")
            see(first)
            // The store keeps import order: index 1 before index 0, each with its derivation
            // index.
            assertEquals(listOf(second to 1, first to 0), store.listWallets().map { it.address to it.derivationIndex })
            import(words.replace("about", "zebra"), "0")
            see("助记词校验不通过")
            assertEquals(2, store.listWallets().size)
        }
    }

    @Test fun importByPrivateKeyRefusesAnAddressAndReselectsAnExistingWallet() {
        storedWallet(keyA, "甲")
        val b = Crypto.walletFromPrivateKey(keyB).address
        launch().use {
            toManage()
            fun import(input: String) {
                click("导入钱包")
                compose.onNode(hasText("私钥") and isSelectable()).tap()
                compose.onNode(hasSetTextAction()).performTextReplacement(input)
                inDialog("导入").tap()
            }
            import(keyB.drop(2))
            see("私钥应为 64 位十六进制（可带 0x 前缀）")
            // An address pasted as a key is refused with its own message, and nothing is stored.
            compose.onNode(hasSetTextAction()).performTextReplacement(b)
            inDialog("导入").tap()
            see("这是地址不是私钥", substring = true)
            assertEquals(1, store.listWallets().size)
            compose.onNode(hasSetTextAction()).performTextReplacement(keyB)
            inDialog("导入").tap()
            see(b)
            // A key import is labelled "Imported " plus the first six characters of its address:
            // "0x" and four hex digits.
            compose.onNode(hasText("Imported ${b.take(6)}") and hasText("当前")).assertExists()
            compose.onNode(hasText("甲") and hasClickAction() and hasText("当前").not()).tap()
            import("0x$keyB")
            waitFor { compose.onAllNodes(hasText("Imported ${b.take(6)}") and hasText("当前")).fetchSemanticsNodes().isNotEmpty() }
            assertEquals(2, store.listWallets().size)
        }
    }

    @Test fun deriveAddsTheNextChildAndDeleteRemovesTheWholeFamily() {
        storedWallet(keyB, "独立")
        val fam = storedFamily("种子", words.uppercase())
        launch().use {
            toManage()
            click("派生新地址")
            inDialog("派生").tap()
            val child = Crypto.walletFromMnemonic(words.split(" "), 1).address
            see(child)
            // The child at derivation index 1 is labelled 账户 2, one more than its index.
            compose.onNode(hasText("账户 2") and hasText("子地址")).assertExists()
            assertEquals(fam.address to 1, store.listWallets().last().let { it.groupId to it.derivationIndex })
            rowMenu("种子", "删除")
            see("删除整个助记词钱包")
            inDialog("删除").assertIsNotEnabled()
            // Delete stays disabled until the confirmation word is typed.
            field("输入「删除」以确认").performTextInput("删除")
            inDialog("删除").tap()
            waitGone(child)
            // Deleting the root also removes its derived child, leaving only the separately
            // imported key.
            assertEquals(listOf("独立"), store.listWallets().map { it.label })
        }
    }

    @Test fun mnemonicAndPrivateKeyAreShownDecryptedAndCopiedAsSensitive() {
        storedWallet(keyB, "独立")
        storedFamily("种子")
        launch().use {
            toManage()
            rowMenu("种子", "助记词")
            see("备份助记词 · 种子")
            inDialog("显示").tap()
            // The last of the twelve words is shown as "12. about".
            see("12. about")
            inDialog("复制").tap()
            assertEquals(words, clip().getItemAt(0).text)
            // The copy sets the clip description's IS_SENSITIVE extra, which Android reads to hide
            // clipboard previews.
            assertTrue(clip().description.extras.getBoolean("android.content.extra.IS_SENSITIVE"))
            rowMenu("独立", "助记词")
            // A wallet imported from a private key has no phrase to show.
            see("无法显示助记词")
            inDialog("关闭").tap()
            rowMenu("独立", "导出私钥")
            see("私钥 · 独立")
            inDialog("显示").tap()
            see("0x$keyB")
            inDialog("复制").tap()
            assertEquals("0x$keyB", clip().getItemAt(0).text)
            assertTrue(clip().description.extras.getBoolean("android.content.extra.IS_SENSITIVE"))
        }
    }

    @Test fun renameStoresTheNewLabel() {
        val w = storedWallet(keyA, "旧名")
        launch().use {
            toManage()
            rowMenu("旧名", "重命名")
            // Spaces around the new name must be trimmed before the label is stored.
            field("账户名称").performTextReplacement("  新名  ")
            inDialog("保存").tap()
            see("新名")
            assertEquals("新名", store.listWallets().single { it.address == w.address }.label)
        }
    }
}
