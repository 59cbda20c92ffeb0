/*
 * Generates a mnemonic wallet off the main thread and stages its keys, words and trimmed label for
 * backup rather than saving them; saveWalletAction later consumes and clears this staged state.
 */
package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState

import io.talvitia.wallet.crypto.WalletKeys

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun addWalletBackupAction(
    pendingBackup: MutableState<Pair<WalletKeys, List<String>>?>,
    openState: MutableState<String>,
    labelState: MutableState<String>,
    pendingLabelState: MutableState<String>,
    errorState: MutableState<String>,
    workingState: MutableState<Boolean>,
) {
    try {
        val (keys, mnemonic) = withContext(Dispatchers.Default) { generateMnemonicWalletAction() }
        pendingLabelState.value = labelState.value.trim()
        pendingBackup.value = keys to mnemonic
        openState.value = ""
    } catch (e: Exception) {
        // An exception without a message falls back to a fixed error text.
        errorState.value = e.message ?: "创建失败"
    } finally {
        // The busy flag is cleared in finally, so it resets on both success and failure.
        workingState.value = false
    }
}
