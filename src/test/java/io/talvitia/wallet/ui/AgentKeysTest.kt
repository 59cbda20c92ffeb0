/*
 * Drives the keys tab with a stored wallet and a funded node. It issues an agent key through the
 * form, imports one registered from outside by its fara_ export, and tops up, extends and revokes
 * that key. Each step is checked on screen, against the node's /agent-keys listing and against
 * AgentKeyStore. The data tab's upload identity picker must follow the active key. Helpers read
 * the node's first key for a master, read the clipboard and build fara_ strings as URL-safe Base64
 * of fields joined by |.
 */
package io.talvitia.wallet.ui

import android.content.ClipboardManager
import android.content.Context
import android.util.Base64
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import io.talvitia.wallet.AppTest
import io.talvitia.wallet.crypto.Crypto
import io.talvitia.wallet.stubs.node.Genesis
import io.talvitia.wallet.wallet.AgentKeyStore
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgentKeysTest : AppTest() {
    private val priv = "4c0883a69102937d6231471b5dbb6204fe5129617082792ae468d01a3f362318"

    /** Clicks through the node's own click action: the small test screen keeps some rows under the floating bar. */
    private fun tap(text: String) = compose.onNodeWithText(text).tap()
    /**
     * Only the first listed key is read, so each test keeps a single key per master.
     */
    private fun nodeKey(master: String): JsonObject =
        Json.parseToJsonElement(URL("${node.baseUrl}/agent-keys?master=$master").readText()).jsonObject["keys"]!!.jsonArray[0].jsonObject
    /**
     * Reads the first clip item as text, and throws if nothing has been copied.
     */
    private fun clip() = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    @Test fun issuedKeyIsListedWithItsPermissionsCopiedAndChosenForUploads() {
        val w = storedWallet(priv, "主账户")
        launch(Genesis(balances = mapOf(w.address to 100_000_000_000))).use {
            compose.onNodeWithContentDescription("密钥").performClick()
            tap("新建 Agent Key")
            // This name must later reach the node only in encrypted form, with an enc1: prefix.
            compose.onNodeWithText("名称（加密上链，仅本账户可读）").performTextReplacement("bot-1")
            // A bad limit, then no permission at all, are refused before anything is sent.
            compose.onNodeWithText("总额度 (FAR)").performTextReplacement("1.2.3")
            tap("生成并注册")
            waitForText("限额格式非法", substring = true)
            compose.onNodeWithText("总额度 (FAR)").performTextReplacement("10")
            // The preset ticks the three upload permissions. Tapping each one then unticks it,
            // leaving none selected for the form to refuse.
            tap("只要上传")
            for (p in listOf("创建上传", "分段提交", "完成存储")) tap(p)
            tap("生成并注册")
            waitForText("至少勾选一项授权操作")
            tap("只要上传")
            tap("生成并注册")
            waitForText("签发成功")
            tap("稍后")
            waitForText("bot-1")
            // The key's row must show its three permissions, its active status and two limits with
            // nothing spent, one of them the 10 FAR typed.
            for (label in listOf("创建上传", "分段提交", "完成存储", "生效中", "0 / 1 FAR", "0 / 10 FAR")) waitForText(label)
            val key = nodeKey(w.address)
            // The first key on the node is ak-1, and its permissions come back in name order, not
            // in the order they were ticked.
            assertEquals("ak-1", key["key_id"]!!.jsonPrimitive.content)
            assertEquals(listOf("batch_commit", "create_intent", "finalize"), key["permissions"]!!.jsonArray.map { it.jsonPrimitive.content })
            assertTrue(key["name"]!!.jsonPrimitive.content.startsWith("enc1:"))
            val stored = AgentKeyStore(context).get("ak-1")!!

            tap("复制 fara_")
            // The export decodes to key id, master, agent address and agent private key, joined by
            // |.
            val line = String(Base64.decode(clip().removePrefix("fara_"), Base64.URL_SAFE)).split("|")
            assertEquals(listOf("ak-1", w.address, stored.address), line.take(3))
            // The fourth field must be a private key that yields the stored agent address.
            assertEquals(stored.address, Crypto.walletFromPrivateKey(line[3]).address)
            compose.onNodeWithContentDescription("复制 Key ID").tap()
            assertEquals("ak-1", clip())

            // The active upload key is stored per master address in AgentKeyStore.
            tap("用于上传")
            waitForText("当前上传身份")
            assertEquals("ak-1", AgentKeyStore(context).activeKeyId(w.address))
            compose.onNodeWithContentDescription("数据").performClick()
            tap("上传数据")
            compose.onNodeWithContentDescription("私密模式").tap()
            waitForText("bot-1")
            // In private mode the upload identity picker preselects the active key by its name.
            compose.onNodeWithText("bot-1").assertIsSelected()
        }
    }

    /**
     * URL_SAFE matches the decoding in the first test, and NO_WRAP keeps the string on one line.
     */
    private fun fara(vararg fields: String) = "fara_" + Base64.encodeToString(fields.joinToString("|").toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)

    /** Registers an agent key on the node as another device would, and gives its fara_ export. */
    private fun registerElsewhere(master: String, agentPriv: String): String {
        val agent = Crypto.walletFromPrivateKey(agentPriv)
        // The key is posted straight to the node, so this device's store holds no private key for
        // it. total_limit 500000000 is 5 FAR at 100,000,000 units per FAR, and expiry is a day
        // from now in Unix seconds.
        val body = """{"chain_id":"talvitia-test","master":"$master","name":"","agent_pub":"${agent.publicKey}",""" +
            """"permissions":["create_intent","batch_commit","finalize"],"daily_limit":0,"total_limit":500000000,""" +
            """"expires_at":${System.currentTimeMillis() / 1000 + 86400},"nonce":0,"signature":"0x01"}"""
        (URL("${node.baseUrl}/agent-keys").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true
            outputStream.write(body.toByteArray())
            assertEquals(200, responseCode)
        }
        // The node numbers this first key ak-1, and the export must name that id.
        return fara("ak-1", master, agent.address, agentPriv)
    }

    @Test fun importedKeyIsToppedUpExtendedAndRevokedOnTheNode() {
        val w = storedWallet(priv, "主账户")
        launch(Genesis(balances = mapOf(w.address to 100_000_000_000))).use {
            val agentPriv = "1".repeat(64)
            val export = registerElsewhere(w.address, agentPriv)
            compose.onNodeWithContentDescription("密钥").performClick()
            // The app finds the key on the node but holds no private key for it, so it shows this
            // notice.
            waitForText("本机没有该 key 的私钥", substring = true)
            // A malformed string and a key of another master show the code's errors and store nothing.
            val other = Crypto.walletFromPrivateKey("2".repeat(64)).address
            val agent = Crypto.walletFromPrivateKey(agentPriv).address
            tap("导入")
            // The first string does not decode to fields. The second is well formed but names
            // another master, so it fails on ownership.
            for ((text, error) in listOf("fara_not|base64" to "导出串格式不正确", fara("ak-1", other, agent, agentPriv) to "该 key 属于其他账户")) {
                compose.onNodeWithText("fara_ 导出串").performTextReplacement(text)
                // The dialog's confirm button has the same label as the button that opened it, so
                // the last match is taken.
                compose.onAllNodesWithText("导入").onLast().tap()
                waitForText(error, substring = true)
                // Neither refusal may leave anything in the store.
                assertTrue(AgentKeyStore(context).list().isEmpty())
            }
            compose.onNodeWithText("fara_ 导出串").performTextReplacement(export)
            compose.onAllNodesWithText("导入").onLast().tap()
            waitForText("已导入 ak-1")
            assertEquals(agent, AgentKeyStore(context).get("ak-1")!!.address)
            tap("用于上传")
            compose.onNodeWithContentDescription("数据").performClick()
            tap("上传数据")
            compose.onNodeWithContentDescription("私密模式").tap()
            // The imported key was registered with an empty name, so it is listed by its id with a
            // lock mark.
            waitForText("🔒 ak-1")
            compose.onNodeWithText("🔒 ak-1").assertIsSelected()
            compose.onNodeWithContentDescription("密钥").performClick()

            // An amount that does not parse sends nothing; 25 FAR becomes the key's total limit.
            for ((amount, shown) in listOf("abc" to "额度格式非法", "25" to "0 / 25 FAR")) {
                tap("加额度")
                compose.onNodeWithText("新的总额度 (FAR，0 = 不限)").performTextReplacement(amount)
                tap("确定")
                waitForText(shown)
            }
            // 25 FAR at 100,000,000 units per FAR is 2,500,000,000 on the node.
            assertEquals(2_500_000_000, nodeKey(w.address)["total_limit"]!!.jsonPrimitive.long)

            tap("延长30天")
            waitForText("已延长至", substring = true)
            // Extending adds 30 days; checking for more than 29 days past now leaves slack for
            // time passing between calls.
            assertTrue(nodeKey(w.address)["expires_at"]!!.jsonPrimitive.long > System.currentTimeMillis() / 1000 + 29 * 86400)

            tap("撤销")
            waitForText("已撤销")
            assertTrue(compose.onAllNodesWithText("生效中").fetchSemanticsNodes().isEmpty())
            assertEquals("revoked", nodeKey(w.address)["status"]!!.jsonPrimitive.content)
            // Revoking clears both the stored key and the active choice for that master.
            assertNull(AgentKeyStore(context).get("ak-1"))
            assertNull(AgentKeyStore(context).activeKeyId(w.address))
            // The data tab comes back to its upload page, still in public mode: only the main wallet is offered.
            compose.onNodeWithContentDescription("数据").performClick()
            waitForText("主钱包")
            assertTrue(compose.onAllNodesWithText("🔒 ak-1").fetchSemanticsNodes().isEmpty())
        }
    }
}
