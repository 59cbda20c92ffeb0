/*
 * Runs a wallet import: keys are derived from the input on Dispatchers.Default, a stored wallet
 * matching those keys is looked up on Dispatchers.IO, and a new wallet is submitted only if none
 * matches. Either branch reloads the list to the resulting address before the open state is
 * cleared and the callbacks fire.
 */
package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun addWalletImport(
    ctx: WalletCtx,
    openState: MutableState<String>,
    onChanged: () -> Unit,
    onNotice: (String) -> Unit,
    mode: MutableState<String>,
    input: MutableState<String>,
    derivationIndex: MutableState<String>,
    error: MutableState<String>,
    importing: MutableState<Boolean>,
) {
    try {
        val keys = withContext(Dispatchers.Default) {
            deriveWalletKeys(mode, input, derivationIndex)
        }
        val existing = withContext(Dispatchers.IO) {
            findExistingWallet(ctx, keys)
        }
        // A match reuses the stored wallet instead of adding a duplicate.
        if (existing != null) {
            ctx.reloadWallets(existing.address)
        } else {
            withContext(Dispatchers.IO) {
                submitWallet(ctx, keys, mode, derivationIndex, input)
            }
            ctx.reloadWallets(keys.address)
        }
        openState.value = ""
        onChanged()
        onNotice("导入完成 · 地址 ${keys.address.take(12)}…，请与原钱包核对")
    } catch (e: Exception) {
        error.value = e.message ?: "导入失败"
    } finally {
        // Runs on success and failure alike, so the importing flag is cleared on both paths.
        importing.value = false
    }
}
