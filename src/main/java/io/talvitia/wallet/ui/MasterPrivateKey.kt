package io.talvitia.wallet.ui

/**
 * Reads the private key of the given master wallet address from the wallet store.
 */
suspend fun WalletCtx.masterPrivateKey(master: String): String? =
    store.privateKey(master)
