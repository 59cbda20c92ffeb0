/*
 * Signs a transfer from a stored wallet to the address held in a state holder, and derives the
 * sender's public key from the same private key.
 */
package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState
import io.talvitia.wallet.crypto.Crypto
import io.talvitia.wallet.crypto.TxSigner
import io.talvitia.wallet.wallet.StoredWallet

// Returns the normalized recipient address, the signed transfer and the sender's public key.
internal fun signTransferPayload(
    chainId: String,
    wallet: StoredWallet,
    units: Long,
    nonce: Long,
    fee: Long,
    privateKey: String,
    to: MutableState<String>,
): Triple<String, String, String> {
    // The address is normalized before signing, so the returned address is exactly the one the
    // signature covers.
    val toAddress = Crypto.normalizeAddress(to.value)
    val signature =
        TxSigner.signTransfer(chainId, wallet.address, toAddress, units, nonce, fee, privateKey)
    val publicKey = Crypto.publicKeyHex(Crypto.hexToBytes(privateKey))
    return Triple(toAddress, signature, publicKey)
}
