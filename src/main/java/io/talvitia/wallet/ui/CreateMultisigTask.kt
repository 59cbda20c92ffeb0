/*
 * Runs one multisig creation as the block of a coroutine launch. It raises the shared working flag
 * and clears the error, then reads the key on Dispatchers.IO and passes it to Multisig.create. The
 * new address goes to onCreated, and any exception becomes the error text.
 */
package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState
import io.talvitia.wallet.chain.str
import io.talvitia.wallet.data.Multisig
import io.talvitia.wallet.wallet.StoredWallet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Creates the multisig with the wallet's private key and reports the new address.
internal class CreateMultisigTask(
    private val ctx: WalletCtx,
    private val wallet: StoredWallet,
    private val signers: List<String>,
    private val threshold: Int,
    private val salt: Long,
    private val onCreated: (String) -> Unit,
    private val working: MutableState<Boolean>,
    private val error: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        working.value = true
        // Clearing here means a message from an earlier attempt is gone while this one runs.
        error.value = ""
        try {
            // A null key throws inside the try, so it is reported through the same catch as a
            // failed call.
            val resp = Multisig.create(
                ctx.api,
                wallet.address,
                withContext(Dispatchers.IO) { ctx.store.privateKey(wallet.address) }
                    ?: throw IllegalStateException("\u79c1\u94a5\u4e0d\u53ef\u7528"),
                signers,
                threshold,
                salt,
            )
            // A response without an address still calls onCreated, with an empty string.
            onCreated(resp.str("address") ?: "")
        } catch (e: Exception) {
            error.value = e.message ?: "\u521b\u5efa\u5931\u8d25"
        } finally {
            // Resetting in finally means the flag drops on both success and failure.
            working.value = false
        }
    }
}
