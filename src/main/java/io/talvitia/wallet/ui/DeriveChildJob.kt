/*
 * Derives the next child wallet of a family on Dispatchers.Default, saves it on Dispatchers.IO,
 * then reloads the list to its address, dismisses and notifies. Any exception's message goes to
 * error, with a fallback text when the message is null, and working is cleared in finally.
 */
package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deriveChildJob(
    ctx: WalletCtx,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
    onNotice: (String) -> Unit,
    family: String,
    label: MutableState<String>,
    error: MutableState<String>,
    working: MutableState<Boolean>,
) {
    try {
        val (keys, index, mnemonic) = withContext(Dispatchers.Default) {
            deriveChildResult(ctx, family)
        }
        withContext(Dispatchers.IO) {
            deriveChildSave(ctx, keys, mnemonic, family, index, label)
        }
        ctx.reloadWallets(keys.address)
        onDismiss()
        onChanged()
        onNotice("已派生地址 ${keys.address.take(12)}…（序号 $index）")
    } catch (e: Exception) {
        error.value = e.message ?: "派生失败"
    } finally {
        working.value = false
    }
}
