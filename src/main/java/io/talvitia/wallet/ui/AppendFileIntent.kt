/*
 * Appends an intent to a collection for a stored wallet and reflects the outcome in Compose state.
 * It sets busy, signs with the wallet's private key, shows the returned record, clears the dialog
 * target and any matching open collection, then refreshes. Any exception only sets message, and
 * busy is cleared in every case.
 */
package io.talvitia.wallet.ui

import io.talvitia.wallet.data.Collections
import io.talvitia.wallet.wallet.StoredWallet

// 挂文件：把意图 appendIntent 到所属集合，成功后关闭对话框并刷新集合列表。
internal suspend fun appendFileIntent(
    ctx: WalletCtx, wallet: StoredWallet, dialogCollection: String, refreshCollections: () -> Unit,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    addFileIntent: androidx.compose.runtime.MutableState<String>,
    addFileKind: androidx.compose.runtime.MutableState<String>,
    addFileKey: androidx.compose.runtime.MutableState<String>,
    message: androidx.compose.runtime.MutableState<String>,
    addFileDialogFor: androidx.compose.runtime.MutableState<String>,
    colOpen: androidx.compose.runtime.MutableState<String>,
) {
    busy.value = true
    try {
        // A missing key makes error() throw, so the catch below shows that text.
        val pk = ctx.store.privateKey(wallet.address) ?: error("私钥不可用")
        val r = Collections.appendIntent(
            ctx.api, wallet.address, pk, dialogCollection,
            addFileIntent.value, addFileKind.value.trim(), addFileKey.value.trim(),
        )
        message.value = "已挂入集合 · record $r"
        addFileDialogFor.value = ""
        // Only the collection just appended to is collapsed; a different open one stays open.
        if (colOpen.value == dialogCollection) colOpen.value = ""
        refreshCollections()
    } catch (e: Exception) {
        message.value = e.message ?: "挂文件失败"
    } finally { busy.value = false }
}
