/*
 * Drives the staking and multisig pages and checks both the screen and the test node's HTTP state.
 * Staking tests store one funded wallet, add a validator to the genesis and open settings row 2;
 * multisig tests store several signer wallets and open row 3. Settings rows have empty titles, so
 * they are picked by position. The two-of-three test hands a signed request from one account to
 * another through the clipboard.
 */
package io.talvitia.wallet

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import io.talvitia.wallet.data.Multisig
import io.talvitia.wallet.stubs.node.Genesis
import io.talvitia.wallet.ui.GF_UNITS
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StakingAndMultisigTest : AppTest() {
    /**
     * A 20-byte hex validator address; the staker is a 32-byte private key, and the stored
     * wallet's address is derived from it.
     */
    private val validator = "0x" + "ab".repeat(20)
    private val staker = "0x" + "11".repeat(32)

    /** The settings page's row [index] (its titles are empty, so rows are told apart by position). */
    private fun openSettingsRow(index: Int) {
        compose.onNodeWithContentDescription("设置").performClick()
        waitForText("应用锁与地址簿")
        compose.waitForIdle()
        compose.onAllNodes(hasClickAction() and hasText(""))[index].performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Taps [text] by its click action (on the small test screen a row may sit under the floating bottom bar). */
    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    private fun openStaking(): String {
        val me = storedWallet(staker, "主账户").address
        // The wallet holds 20000 FAR and the validator 50000 FAR of stake, so a 5000 FAR
        // delegation fits and the validator list has one entry.
        launch(Genesis(balances = mapOf(me to 20_000 * GF_UNITS), validators = listOf(Genesis.Validator(validator, 50_000 * GF_UNITS))))
        openSettingsRow(2)
        waitForText("验证者（1）")
        return me
    }

    @Test fun delegatesFromAPresetThenUndelegatesIntoUnbonding() {
        val me = openStaking()
        click("委托")
        click("5000") // the preset is 5000 FAR, not 5000 base units
        compose.onNodeWithText("签名并委托").performClick()
        waitForText("委托成功 · 当前委托 5000 FAR")
        waitForText("15000 FAR")
        waitForText("5000 FAR · 自", substring = true)
        // The balance is read from the JSON number's text; 20000 minus the delegated 5000 leaves
        // exactly 15000 FAR.
        assertEquals(15_000 * GF_UNITS, nodeGet("/accounts/$me")["balance"].toString().toLong())

        click("解除绑定")
        compose.onNode(hasSetTextAction()).performTextInput("2000")
        compose.onNodeWithText("签名并解绑").performClick()
        // The validator address appears in its mixed-case form, cut to its first eight and last
        // four characters.
        waitForText("解绑中 · 0xABaBaB…ABaB")
        waitForText("2000 FAR · ", substring = true)
        // 2000 of the 5000 FAR is unbonding and 3000 FAR stays delegated.
        waitForText("3000 FAR · 自", substring = true)
        // Counts opening braces in the entries array's text, so one object means one unbonding
        // entry.
        assertEquals(1, nodeGet("/validators/unbonding?delegator=$me")["entries"].toString().count { it == '{' })
    }

    @Test fun aRefusedDelegationReleasesTheDialog() {
        openStaking()
        click("委托")
        compose.onNode(hasSetTextAction()).performTextInput("10")
        compose.onNodeWithText("签名并委托").performClick()
        // 10 FAR is under the 1000 FAR minimum, so the node refuses it.
        waitForText("单次委托最少 1000 FAR")
        // Once the signing label is gone, the confirm button must be gone too, meaning the dialog
        // closed.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("签名中…")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("签名并委托").assertDoesNotExist()
    }

    private fun clipboard() = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    /** Makes the stored wallet [label] the selected one, from the wallet page's account chip. */
    private fun switchTo(label: String) {
        compose.onNodeWithContentDescription("钱包").performClick()
        compose.onNodeWithContentDescription("切换账户").performClick()
        compose.onNodeWithText(label).performClick()
    }

    @Test fun aTwoOfThreeMultisigExecutesOnlyWithTwoSignatures() {
        // Keys built from repeated "11", "22" and "33" become wallets labelled 签名者0, 签名者1 and
        // 签名者2, whose addresses are a, b and c.
        val (a, b, c) = listOf("11", "22", "33").mapIndexed { i, k -> storedWallet("0x" + k.repeat(32), "签名者$i").address }
        // The multisig address is worked out in advance from the three signers, threshold 2 and
        // third argument 0, so the genesis can fund it with 100 FAR; a is the only signer with its
        // own balance, 10 FAR.
        val ms = Multisig.address(listOf(a, b, c), 2, 0)
        val payee = "0x" + "cd".repeat(20)
        launch(Genesis(balances = mapOf(a to 10 * GF_UNITS, ms to 100 * GF_UNITS)))
        openSettingsRow(3)
        waitForText("暂无多签")
        click("创建多签")
        // The first field takes one signer per line; the threshold field keeps its default, which
        // the "2 / 3" below shows to be 2.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("$a\n$b\n$c")
        compose.onNodeWithText("签名并创建").performClick()
        waitForText("2 / 3")
        waitForText("余额 100 FAR")
        click("复制")
        assertEquals(ms, clipboard())

        compose.onNodeWithText("余额 100 FAR").performSemanticsAction(SemanticsActions.OnClick)
        click("发起操作")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(payee)
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("40")
        click("生成并签名")
        waitForText("已收集签名 1 / 2，达到阈值后可提交")
        // One of two signatures is collected, so submitting stays disabled.
        compose.onNodeWithText("提交执行").assertIsNotEnabled()
        // The signed request is read from the clipboard and pasted below as input for the second
        // signer, b.
        val request = clipboard()

        compose.onNodeWithText("关闭").performClick()
        switchTo("签名者1")
        openSettingsRow(3)
        waitForText("2 / 3")
        compose.onNodeWithText("余额 100 FAR").performSemanticsAction(SemanticsActions.OnClick)
        click("粘贴他人签名")
        compose.onNode(hasSetTextAction()).performTextInput(request)
        click("追加签名")
        waitForText("已收集签名 2 / 2，达到阈值后可提交")
        click("提交执行")
        waitForText("余额 59.999 FAR") // 40 FAR sent, the base fee (0.001 FAR) paid by the multisig
        assertEquals(40 * GF_UNITS, nodeGet("/accounts/$payee")["balance"].toString().toLong())
    }

    @Test fun createNeedsAValidSignerSetWithMeAndASignerSignsOnce() {
        val (a, b) = listOf("11", "22").mapIndexed { i, k -> storedWallet("0x" + k.repeat(32), "签名者$i").address }
        launch(Genesis(balances = mapOf(a to 10 * GF_UNITS)))
        openSettingsRow(3)
        click("创建多签")
        waitForText("至少需要 2 个签名者")
        compose.onNodeWithText("签名并创建").assertIsNotEnabled()
        val fields = compose.onAllNodes(hasSetTextAction())
        // b plus an address that is not in the store leaves the selected account, a, out of the
        // list.
        fields[0].performTextReplacement(b + "\n" + "0x" + "cd".repeat(20))
        waitForText("当前账户不在签名者列表中")
        compose.onNodeWithText("签名并创建").assertIsNotEnabled()
        fields[0].performTextReplacement("$a\n$b")
        // A threshold of 3 over two signers is refused; 2 below enables creation.
        fields[1].performTextReplacement("3")
        waitForText("阈值不能超过签名者数量")
        compose.onNodeWithText("签名并创建").assertIsNotEnabled()
        fields[1].performTextReplacement("2")
        compose.onNodeWithText("签名并创建").assertIsEnabled().performClick()
        waitForText("2 / 2")

        click("2 / 2")
        click("发起操作")
        // A change-threshold operation, generated with the form's initial values.
        click("改阈值")
        click("生成并签名")
        waitForText("已收集签名 1 / 2，达到阈值后可提交")
        // A second signature from the same account is refused, and the count stays at one.
        click("追加我的签名")
        waitForText("该地址已经签过这个请求")
        compose.onNodeWithText("已收集签名 1 / 2，达到阈值后可提交").assertExists()
    }
}
