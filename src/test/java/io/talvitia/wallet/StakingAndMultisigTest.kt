package io.talvitia.wallet

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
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
    private val validator = "0x" + "ab".repeat(20)
    private val staker = "0x" + "11".repeat(32)

    /** The settings page's row [index] (its titles are empty, so rows are told apart by position). */
    private fun openSettingsRow(index: Int) {
        compose.onNodeWithContentDescription("设置").performClick()
        val rows = hasClickAction() and hasText("")
        compose.waitUntil(10_000) { compose.onAllNodes(rows).fetchSemanticsNodes().size > index }
        compose.onAllNodes(rows)[index].performClick()
    }

    /** Taps [text] by its click action: scrolled into view, a row may still sit under the floating bottom bar. */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    private fun openStaking(): String {
        val me = storedWallet(staker, "主账户").address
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
        assertEquals(15_000 * GF_UNITS, nodeGet("/accounts/$me")["balance"].toString().toLong())

        click("解除绑定")
        compose.onNode(hasSetTextAction()).performTextInput("2000")
        compose.onNodeWithText("签名并解绑").performClick()
        waitForText("解绑中 · 0xABaBaB…ABaB")
        waitForText("2000 FAR · ", substring = true)
        waitForText("3000 FAR · 自", substring = true)
        assertEquals(1, nodeGet("/validators/unbonding?delegator=$me")["entries"].toString().count { it == '{' })
    }

    @Test fun aRefusedDelegationReleasesTheDialog() {
        openStaking()
        click("委托")
        compose.onNode(hasSetTextAction()).performTextInput("10")
        compose.onNodeWithText("签名并委托").performClick()
        waitForText("单次委托最少 1000 FAR")
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("签名中…")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("签名并委托").assertDoesNotExist()
    }
}
