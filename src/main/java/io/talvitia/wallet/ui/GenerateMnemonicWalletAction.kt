/*
 * Delegates mnemonic wallet creation to Crypto and returns the keys with their word list.
 */
package io.talvitia.wallet.ui

import io.talvitia.wallet.crypto.Crypto
import io.talvitia.wallet.crypto.WalletKeys

fun generateMnemonicWalletAction(): Pair<WalletKeys, List<String>> = Crypto.generateMnemonicWallet()
