/*
 * Renders a pending multisig execution request as card content inside a Column. It shows the
 * operation and signature count against the threshold, a truncated monospace preview of the
 * request JSON, and buttons in a row. The copy button puts the JSON on the clipboard. A signer
 * also gets a sign button, which goes through launchSign: it reads the selected wallet's private
 * key off the main thread, signs the JSON with Multisig.signExecRequest, writes the result into
 * requestJson and copies it.
 */
package io.talvitia.wallet.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow

import io.talvitia.wallet.data.Multisig
import io.talvitia.wallet.ui.components.CapsuleSecondary
import io.talvitia.wallet.ui.components.TalvitiaToast
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ExecRequestCardContent(
    private val req: Multisig.ExecRequest?,
    private val threshold: Int,
    private val json: String,
    private val context: Context,
    private val toast: TalvitiaToast,
    private val amSigner: Boolean,
    private val ctx: WalletCtx,
    private val scope: CoroutineScope,
    private val requestJson: MutableState<String?>,
) {
    @Composable
    fun ColumnScope.Content() {
        Text("待签请求", color = TalvitiaColors.inkSub, style = TalvitiaType.micro)
        // A null request shows a dash and zero signatures, so two signatures against a threshold
        // of 3 reads 2/3.
        Text(
            "${req?.operation ?: "—"} · 已签 ${req?.signatures?.size ?: 0}/$threshold 枚",
            color = TalvitiaColors.ink,
            style = TalvitiaType.captionStrong,
        )
        Spacer(Modifier.height(TalvitiaSpace.tight))
        // The preview is cut to five lines with an ellipsis, but the copy action still copies the
        // full string.
        Text(json, color = TalvitiaColors.inkSub, fontFamily = FontFamily.Monospace, overflow = TextOverflow.Ellipsis, maxLines = 5, style = TalvitiaType.micro)
        Spacer(Modifier.height(TalvitiaSpace.inline))
        Row(horizontalArrangement = Arrangement.spacedBy(TalvitiaSpace.inline), verticalAlignment = Alignment.Top) {
            // Keyed on context, json and toast, so the click lambda is rebuilt only when one of
            // them changes.
            val copy = remember(context, json, toast) {
                {
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("talvitia-ms", json))
                    toast.show("请求 JSON 已复制，发给其他签名者")
                }
            }
            CapsuleSecondary("复制请求", copy, modifier = Modifier.weight(1f))
            if (amSigner) {
                val onSign = remember(ctx, scope, json, context, toast) { { launchSign(ctx, scope, json, context, toast, requestJson) } }
                CapsuleSecondary("追加我的签名", onSign, modifier = Modifier.weight(1f))
            }
        }
    }

    // Adds the selected wallet's signature to the request, stores it and copies it to the clipboard.
    private fun launchSign(ctx: WalletCtx, scope: CoroutineScope, json: String, context: Context, toast: TalvitiaToast, requestJson: MutableState<String?>) {
        // With no wallet selected it returns silently, with no toast.
        val w = ctx.selected.value ?: return
        scope.launch {
            try {
                // The key store is read on the IO dispatcher; a null key throws here and the catch
                // below turns that into an error toast.
                val key = withContext(Dispatchers.IO) { ctx.store.privateKey(w.address) } ?: error("私钥不可用")
                val signed = Multisig.signExecRequest(json, w.address, key)
                // Writing to this shared state hands the signed request to whoever holds
                // requestJson, and it triggers recomposition.
                requestJson.value = signed
                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("talvitia-ms", signed))
                toast.show("已签名并复制")
            } catch (e: Exception) {
                // The exception message is shown if present, otherwise a fixed fallback, and the
                // second argument marks the toast as an error.
                toast.show(e.message ?: "签名失败", true)
            }
        }
    }
}
