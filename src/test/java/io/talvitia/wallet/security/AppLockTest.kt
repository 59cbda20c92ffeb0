/*
 * Drives the app lock end to end under Robolectric. Settings screens set, change and clear a PIN.
 * The lock screen must appear on cold start and after the activity goes to the background, and
 * biometric mode runs through the shadowed BiometricPrompt. LockStore is read back to confirm what
 * the screens wrote. Helpers type into fields by position, fake a trip to the background through
 * lifecycle states, set the shadow's biometric availability and wait for text to vanish.
 */
package io.talvitia.wallet.security

import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import io.talvitia.wallet.AppTest
import io.talvitia.wallet.MainActivity
import io.talvitia.wallet.ui.openSettingsRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class AppLockTest : AppTest() {
    /** Types into the PIN dialog's field [field], or with -1 into the lock screen's PIN field. */
    private fun type(field: Int, text: String) = (if (field < 0) compose.onNode(hasSetTextAction() and hasText("PIN 码"))
        else compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[field]).performTextReplacement(text)

    /**
     * Moving down to CREATED stops the activity and moving back to RESUMED restarts it, which is
     * how the lock sees the app leave and return.
     */
    private fun backgroundAndReturn(scenario: ActivityScenario<MainActivity>) {
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
    }

    /**
     * Both the availability flag and a strong authenticator type are set on the shadow, so the
     * app's biometric check sees the chosen answer.
     */
    private fun biometrics(available: Boolean) = Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).apply {
        setCanAuthenticate(available); setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
    }

    /**
     * Waits up to ten seconds until no node shows the text, because dialogs close asynchronously.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    @Test fun lockSetsAndChangesThePinAndTurnsOff() {
        biometrics(available = false)
        launch().use { scenario ->
            openSettingsRow(4)
            compose.onNodeWithText("开启应用锁").tap()
            // The two entries differ, so saving must be refused with the mismatch message.
            type(0, "1234"); type(1, "1235")
            compose.onNodeWithText("保存").tap()
            waitForText("两次输入不一致")
            type(1, "1234")
            compose.onNodeWithText("保存").tap()
            // The change-PIN entry shows only once the save has gone through.
            waitForText("修改 PIN")
            val store = LockStore(context)
            assertEquals(LockMode.PIN, store.mode)
            assertTrue(store.verifyPin("1234"))
            compose.onNodeWithText("开启生物识别").tap() // the device has none set up
            waitForText("本机没有可用的生物识别或锁屏密码")
            // The refused biometric switch leaves the mode at PIN.
            assertEquals(LockMode.PIN, store.mode)

            compose.onNodeWithText("修改 PIN").tap()
            // A wrong current PIN must stop the flow before any new PIN is asked for.
            type(0, "0000")
            compose.onNodeWithText("下一步").tap()
            waitForText("当前 PIN 不正确")
            type(0, "1234")
            compose.onNodeWithText("下一步").tap()
            waitForText("设置新 PIN")
            // Six digits are accepted, so the PIN length is not fixed at four.
            type(0, "567890"); type(1, "567890")
            compose.onNodeWithText("保存").tap()
            gone("设置新 PIN")
            assertTrue(store.verifyPin("567890"))
            assertFalse(store.verifyPin("1234"))

            compose.onNodeWithText("关闭应用锁").tap()
            waitForText("开启应用锁")
            assertFalse(store.enabled)
            // With the lock off, coming back from the background must not show the lock screen.
            backgroundAndReturn(scenario)
            compose.onNodeWithText("Talvitia 钱包已锁定").assertDoesNotExist()
        }
    }

    @Test fun backgroundedAppAsksForThePinAndOpensOnlyWithTheRightOne() {
        // The PIN is written straight to LockStore before launch, so the app starts locked without
        // going through settings.
        LockStore(context).setPin("2468", LockMode.PIN)
        launch().use { scenario ->
            waitForText("Talvitia 钱包已锁定") // cold start
            type(-1, "2468")
            compose.onNodeWithText("解锁").tap()
            gone("Talvitia 钱包已锁定")
            backgroundAndReturn(scenario)
            waitForText("Talvitia 钱包已锁定")
            // Three digits fail the length check, which gives a different message than the wrong
            // four-digit PIN tried next.
            type(-1, "123")
            compose.onNodeWithText("解锁").tap()
            waitForText("PIN 至少 4 位")
            type(-1, "1357")
            compose.onNodeWithText("解锁").tap()
            waitForText("PIN 不正确")
            // A wrong PIN keeps the lock screen up.
            compose.onNodeWithText("Talvitia 钱包已锁定").assertExists()
            type(-1, "2468")
            compose.onNodeWithText("解锁").tap()
            gone("Talvitia 钱包已锁定")
        }
    }

    @Test fun biometricModeTestsThePromptAndUnlocksThroughIt() {
        // The app starts locked by PIN, and the test unlocks it to reach settings.
        LockStore(context).setPin("2468", LockMode.PIN)
        biometrics(available = true)
        launch().use { scenario ->
            type(-1, "2468")
            compose.onNodeWithText("解锁").tap()
            gone("Talvitia 钱包已锁定")
            openSettingsRow(4)
            compose.onNodeWithText("开启生物识别").tap()
            // Testing opens a BiometricPrompt; the shadow's success call takes the place of the
            // user's touch.
            compose.onNodeWithText("测试便捷登录").tap()
            compose.waitUntil(10_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            waitForText("便捷解锁正常")
            // A passed test switches the stored mode to BIOMETRIC.
            assertEquals(LockMode.BIOMETRIC, LockStore(context).mode)

            backgroundAndReturn(scenario)
            // On return the prompt opens by itself, and the lock screen stays beneath it until the
            // prompt succeeds.
            compose.waitUntil(10_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
            compose.onNodeWithText("Talvitia 钱包已锁定").assertExists()
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            gone("Talvitia 钱包已锁定")
        }
    }

    @Test fun theLockedScreenTakesTouchesAndHidesTheAppBeneath() {
        LockStore(context).setPin("2468", LockMode.PIN)
        launch().use { scenario ->
            type(-1, "2468")
            compose.onNodeWithText("解锁").tap()
            gone("Talvitia 钱包已锁定")
            // The settings tab's centre is recorded while it is visible, so the same spot can be
            // tapped while locked.
            val settingsTab = compose.onNodeWithContentDescription("设置").fetchSemanticsNode().boundsInRoot.center
            backgroundAndReturn(scenario)
            waitForText("Talvitia 钱包已锁定")
            compose.onNodeWithContentDescription("设置").assertDoesNotExist()
            // This click lands where the settings tab was; if the lock screen let it through, the
            // settings page would open.
            compose.onRoot().performTouchInput { click(settingsTab) }
            type(-1, "2468")
            compose.onNodeWithText("解锁").tap()
            gone("Talvitia 钱包已锁定")
            // The settings page must be absent after unlocking, which shows the earlier click
            // never reached the app.
            compose.onNodeWithText("应用锁与地址簿").assertDoesNotExist()
        }
    }
}
