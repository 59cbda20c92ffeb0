/*
 * Builds the sharing form for a private file. Text fields edit the target intent ID, an optional
 * link prefix and a recipient address. Two buttons launch shareWithPasscode or shareWithAddress on
 * the given scope for the selected wallet. The form values, busy flag, status message and result
 * text are MutableState objects owned by the caller, so this composable and the share functions
 * work on the same state. When a result exists it is shown with a button that copies it to the
 * clipboard.
 */
package io.talvitia.wallet.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import io.talvitia.wallet.ui.components.CapsuleButton
import io.talvitia.wallet.ui.components.CapsuleSecondary
import io.talvitia.wallet.ui.components.GlassTextField
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SharesTabSurface(
    private val ctx: WalletCtx,
    private val scope: CoroutineScope,
    private val refreshShares: () -> Unit,
    private val context: Context,
    private val shareIntent: MutableState<String>,
    private val shareBaseUrl: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val shareResult: MutableState<String>,
    private val shareRecipient: MutableState<String>,
) {

    @Composable
    operator fun invoke() {
        Text(
            text = "私有文件可分享给指定对象；密钥以信封形式托管给访问码 / 接收地址。",
            color = TalvitiaColors.inkSub,
            style = TalvitiaType.micro
        )
        Spacer(modifier = Modifier.height(TalvitiaSpace.inline))
        // remember without keys keeps one setter lambda for this composition; it writes straight
        // into the caller-owned state.
        val onIntentChange = remember { { value: String -> shareIntent.value = value } }
        GlassTextField(
            value = shareIntent.value,
            onValueChange = onIntentChange,
            label = "目标 Intent ID（文件页签「复制ID」带入）",
            singleLine = true
        )
        val onBaseUrlChange = remember { { value: String -> shareBaseUrl.value = value } }
        GlassTextField(
            value = shareBaseUrl.value,
            onValueChange = onBaseUrlChange,
            label = "分享链接前缀（可选，如 https://share.example）",
            singleLine = true,
            keyboardType = KeyboardType.Uri
        )
        Spacer(modifier = Modifier.height(TalvitiaSpace.inline))
        // Keyed on ctx, scope and refreshShares; the state holders are captured by reference, so
        // later edits to their values are seen when the lambda runs.
        val onPasscodeShare = remember<() -> Unit>(ctx, scope, refreshShares) {
            {
                // The wallet is read at click time, not at composition; with none selected the
                // click does nothing and sets no message.
                val wallet = ctx.selected.value
                if (wallet != null) {
                    scope.launch {
                        // Receives the state holders themselves, not snapshots of their current
                        // values.
                        shareWithPasscode(ctx, wallet, refreshShares, busy, message, shareIntent, shareBaseUrl, shareResult)
                    }
                }
            }
        }
        // Enabled only when nothing is in flight and the intent ID has non-blank content, e.g. "
        // " trims to length 0 and keeps it disabled.
        CapsuleButton(
            text = "生成访问码分享",
            onClick = onPasscodeShare,
            enabled = !busy.value && shareIntent.value.trim().length > 0
        )
        Spacer(modifier = Modifier.height(TalvitiaSpace.inline))
        val onRecipientChange = remember { { value: String -> shareRecipient.value = value } }
        GlassTextField(
            value = shareRecipient.value,
            onValueChange = onRecipientChange,
            label = "接收方地址（0x…）",
            singleLine = true
        )
        Spacer(modifier = Modifier.height(TalvitiaSpace.inline))
        val onAddressShare = remember<() -> Unit>(ctx, scope, refreshShares) {
            {
                val wallet = ctx.selected.value
                if (wallet != null) {
                    scope.launch {
                        // Same arguments as the passcode path plus shareRecipient.
                        shareWithAddress(
                            ctx,
                            wallet,
                            refreshShares,
                            busy,
                            message,
                            shareIntent,
                            shareRecipient,
                            shareBaseUrl,
                            shareResult
                        )
                    }
                }
            }
        }
        // Needs a non-blank intent ID and recipient with nothing in flight; the link prefix stays
        // optional for both buttons.
        CapsuleButton(
            text = "分享给该地址",
            onClick = onAddressShare,
            enabled =
                (!busy.value && shareIntent.value.trim().length > 0) &&
                    shareRecipient.value.trim().length > 0
        )
        // An empty result hides both the text and the copy button.
        if (shareResult.value.length > 0) {
            Spacer(modifier = Modifier.height(TalvitiaSpace.inline))
            Text(
                text = shareResult.value,
                style = TalvitiaType.micro
            )
            Spacer(modifier = Modifier.height(TalvitiaSpace.inline))
            // shareResult.value is read when the button is pressed, so the copied text is the
            // result current then.
            val onCopyResult = remember<() -> Unit>(context) {
                {
                    (context
                            .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                        .setPrimaryClip(
                            ClipData.newPlainText("talvitia-share", shareResult.value)
                        )
                    // The confirmation replaces whatever status the share actions last wrote to
                    // the same message state.
                    message.value = "已复制到剪贴板"
                }
            }
            CapsuleSecondary(
                text = "复制分享结果",
                onClick = onCopyResult,
                modifier = Modifier.width(140.dp)
            )
        }
    }
}
