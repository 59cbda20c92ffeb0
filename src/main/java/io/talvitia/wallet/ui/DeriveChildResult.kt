package io.talvitia.wallet.ui

import io.talvitia.wallet.crypto.Crypto
import io.talvitia.wallet.crypto.WalletKeys
import io.talvitia.wallet.wallet.WalletGroups
import java.util.Locale

internal suspend fun deriveChildResult(
    ctx: WalletCtx,
    family: String,
): Triple<WalletKeys, Int, String> {
    val mnemonic = ctx.store.groupMnemonic(family)
        ?: throw IllegalStateException("找不到该钱包的助记词备份，无法派生")
    // Splitting on whitespace runs and dropping empties tolerates leading, trailing or doubled
    // spaces in the stored phrase; lowercasing matches the import, which keeps the phrase as typed
    // but derives its address from the lowercased words.
    val words = mnemonic.lowercase(Locale.ROOT).split(Regex("\\s+")).filter { it.isNotEmpty() }
    val index = WalletGroups.nextDerivationIndex(ctx.store.listWallets(), family)
    val keys = Crypto.walletFromMnemonic(words, index)
    return Triple(keys, index, mnemonic)
}
