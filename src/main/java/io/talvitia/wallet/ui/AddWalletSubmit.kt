/*
 * Turns the add-wallet form's text state into keys and a stored wallet. The "助记词" mode reads the
 * input as a mnemonic, and any other mode reads it as a hex private key. The resulting WalletKeys
 * go to findExistingWallet for a same-address lookup and to submitWallet for saving.
 */
package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState

import io.talvitia.wallet.crypto.Crypto
import io.talvitia.wallet.crypto.WalletKeys
import io.talvitia.wallet.wallet.StoredWallet

import java.util.Locale

internal suspend fun deriveWalletKeys(
    mode: MutableState<String>,
    input: MutableState<String>,
    derivationIndex: MutableState<String>,
): WalletKeys = if (mode.value == "助记词") {
    // Input is trimmed and lowercased, then split on whitespace runs of any length, and empty
    // pieces are dropped.
    val words = input.value.trim().lowercase(Locale.ROOT)
        .split(Regex("\\s+")).filter { it.isNotEmpty() }
    require(Crypto.validateMnemonic(words)) { "助记词校验不通过" }
    // A blank or non-numeric index falls back to 0. submitWallet parses it the same way, so the
    // stored index matches the one used here.
    val index = derivationIndex.value.trim().toIntOrNull() ?: 0
    Crypto.walletFromMnemonic(words, index)
} else {
    val raw = input.value.trim().removePrefix("0x").removePrefix("0X")
    // A 40-digit hex input is rejected with its own message because it has the length of an
    // address, not a key.
    if (raw.matches(Regex("^[0-9a-fA-F]{40}$")) && !raw.matches(Regex("^[0-9a-fA-F]{64}$"))) {
        throw IllegalArgumentException("这是地址不是私钥：地址不含密钥，无法导入。请粘贴 64 位十六进制的私钥。")
    }
    require(raw.matches(Regex("^[0-9a-fA-F]{64}$"))) { "私钥应为 64 位十六进制（可带 0x 前缀）" }
    Crypto.walletFromPrivateKey(raw)
}

internal suspend fun submitWallet(
    ctx: WalletCtx,
    keys: WalletKeys,
    mode: MutableState<String>,
    derivationIndex: MutableState<String>,
    input: MutableState<String>,
): StoredWallet = ctx.store.addWallet(
    address = keys.address,
    publicKey = keys.publicKey,
    privateKeyHex = keys.privateKey,
    label = if (mode.value == "助记词") "Restored ${keys.address.take(6)}" else "Imported ${keys.address.take(6)}",
    mnemonic = if (mode.value == "助记词") input.value.trim() else null,
    groupId = if (mode.value == "助记词") keys.address else null,
    derivationIndex = if (mode.value == "助记词") derivationIndex.value.trim().toIntOrNull() ?: 0 else null,
)

internal suspend fun findExistingWallet(ctx: WalletCtx, keys: WalletKeys): StoredWallet? =
    ctx.store.listWallets().firstOrNull {
        // Both addresses pass through normalizeAddress before comparing, and null is returned when
        // no stored wallet matches.
        Crypto.normalizeAddress(it.address) == Crypto.normalizeAddress(keys.address)
    }
