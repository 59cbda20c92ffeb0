/*
 * Renders the app-lock part of the security screen inside a column: a status caption, a row of
 * actions, a disable button when a lock is active, and a fixed warning. Everything keys off the
 * shared mode state. The biometric toggle and the disable button write lockStore first and then
 * update mode.value, so the section recomposes. Enabling the lock and changing the PIN only set
 * showSetup or verifyBeforeChange, and the caller must watch those flags to run its own flows.
 */
package io.talvitia.wallet.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.talvitia.wallet.security.LockMode
import io.talvitia.wallet.security.LockStore
import io.talvitia.wallet.security.biometricAvailable
import io.talvitia.wallet.ui.components.CapsuleButton
import io.talvitia.wallet.ui.components.CapsuleSecondary
import io.talvitia.wallet.ui.components.TalvitiaToast
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType

@Composable
internal fun ColumnScope.SecurityScreenLockSection(
    lockStore: LockStore,
    toast: TalvitiaToast,
    mode: MutableState<LockMode>,
    context: Context,
    showSetup: MutableState<Boolean>,
    verifyBeforeChange: MutableState<Boolean>
) {
    // Three cases: OFF gets the explanation, BIOMETRIC gets the biometric-with-PIN-fallback text,
    // and any other mode gets the PIN text.
    Text(
        text = if (mode.value == LockMode.OFF) "未开启。开启后冷启动与切后台回来都需要解锁；私钥/助记词导出仍处于本机加密保护下。" else "已开启：${if (mode.value == LockMode.BIOMETRIC) "生物识别/锁屏凭据 + PIN 兜底" else "PIN 解锁"}。",
        color = TalvitiaColors.inkSub,
        style = TalvitiaType.caption
    )
    Spacer(Modifier.height(TalvitiaSpace.inline))
    Row(
        horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline),
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top
    ) {
        // With the lock off, only the enable button is shown, and it never touches lockStore.
        if (mode.value == LockMode.OFF) {
            CapsuleButton(
                text = "开启应用锁",
                onClick = {
                    showSetup.value = true
                },
                modifier = Modifier.weight(1f)
            )
        } else {
            // This only raises a flag; the caller is expected to verify the existing PIN before it
            // allows a change.
            CapsuleSecondary(
                text = "修改 PIN",
                onClick = {
                    verifyBeforeChange.value = true
                },
                modifier = Modifier.weight(1f)
            )
            // This toggles between BIOMETRIC and PIN, and the label follows the current mode.
            CapsuleSecondary(
                text = if (mode.value == LockMode.BIOMETRIC) "关闭生物识别" else "开启生物识别",
                onClick = {
                    if (mode.value == LockMode.BIOMETRIC) {
                        // The persisted mode is updated before the shared state, and the early
                        // return stops the click from falling through to the enable path.
                        lockStore.setMode(LockMode.PIN)
                        mode.value = LockMode.PIN
                        toast.show("已改为仅 PIN 解锁")
                        return@CapsuleSecondary
                    }
                    if (biometricAvailable(context)) {
                        lockStore.setMode(LockMode.BIOMETRIC)
                        mode.value = LockMode.BIOMETRIC
                        toast.show("已开启，下次解锁可用指纹/面孔")
                        return@CapsuleSecondary
                    }
                    toast.show("本机没有可用的生物识别或锁屏密码", true)
                },
                modifier = Modifier.weight(1f),
                enabled = mode.value == LockMode.BIOMETRIC || lockStore.hasPin() || mode.value == LockMode.PIN
            )
        }
    }
    // Disabling clears the store and resets mode to OFF, which hides this button and brings back
    // the enable button.
    if (mode.value != LockMode.OFF) {
        Spacer(Modifier.height(TalvitiaSpace.inline))
        TextButton(onClick = {
            lockStore.disable()
            mode.value = LockMode.OFF
            toast.show("应用锁已关闭")
        }) {
            SecurityDisableAppLock()
        }
    }
    Spacer(Modifier.height(TalvitiaSpace.inline))
    // This warning is shown in every mode, including OFF.
    Text(
        text = "提醒：忘记 PIN 无法找回，只能清除应用数据后用助记词/私钥重新导入。",
        color = TalvitiaColors.danger,
        style = TalvitiaType.micro
    )
}
