package io.talvitia.wallet.wallet

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import io.talvitia.wallet.security.KeystoreVault
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Stores the user's wallets (account address, public key and the
 * encrypted private key / mnemonic). Secrets are encrypted through
 * [KeystoreVault] before being persisted. Reads + writes go through
 * [prefs] as a single JSON blob.
 */
class WalletStore(private val context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("talvitia_wallet", Context.MODE_PRIVATE)

    /**
     * Extra fields in the stored JSON are skipped, so a blob with keys StoredWallet lacks still
     * parses rather than falling back to an empty list.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // Cached in-memory after the first read; replaced on every write.
    @Volatile
    private var cachedWallets: List<StoredWallet>? = null

    /**
     * Returns the stored wallets, reading and parsing the JSON blob only
     * once. An unparsable blob yields an empty list.
     */
    fun listWallets(): List<StoredWallet> {
        // The volatile cache lets reads skip the lock once it is filled; the second check inside
        // the lock stops two threads from both parsing the blob.
        return cachedWallets ?: synchronized(this) {
            cachedWallets ?: run {
                val raw = prefs.getString(KEY_WALLETS, null)
                val parsed = if (raw == null) {
                    emptyList()
                } else {
                    // A blob that fails to parse becomes an empty list, and that list is cached,
                    // so the next save replaces the stored blob.
                    runCatching { json.decodeFromString<List<StoredWallet>>(raw) }
                        .getOrNull()
                        .orEmpty()
                }
                cachedWallets = parsed
                parsed
            }
        }
    }

    fun saveWallets(wallets: List<StoredWallet>) {
        synchronized(this) {
            // The cache is set before apply(), which writes in the background, so readers see the
            // new list at once.
            cachedWallets = wallets
            prefs.edit()
                .putString(KEY_WALLETS, json.encodeToString(wallets))
                .apply()
        }
    }

    fun addWallet(
        address: String,
        publicKey: String,
        privateKeyHex: String,
        label: String,
        mnemonic: String? = null,
        groupId: String? = null,
        derivationIndex: Int? = null,
    ): StoredWallet {
        // Both secrets are encrypted before anything is saved, so an encrypt failure leaves the
        // stored list untouched.
        val encKey = bytesToB64(KeystoreVault.encrypt(privateKeyHex.toByteArray()))
        val encMnemonic = mnemonic?.let {
            bytesToB64(KeystoreVault.encrypt(it.toByteArray()))
        }
        val entry = StoredWallet(
            address = address,
            publicKey = publicKey,
            encryptedPrivateKey = encKey,
            label = label,
            encryptedMnemonic = encMnemonic,
            createdAt = System.currentTimeMillis(),
            groupId = groupId,
            derivationIndex = derivationIndex,
        )
        // Adding an address that already exists replaces its entry, moves it to the end and resets
        // createdAt.
        val current = listWallets().filterNot { it.address == address }.toMutableList()
        current.add(entry)
        saveWallets(current)
        return entry
    }

    fun removeWallet(address: String) {
        saveWallets(listWallets().filterNot { it.address == address })
    }

    fun renameWallet(address: String, label: String) {
        saveWallets(
            listWallets().map {
                // An unknown address leaves the list unchanged but still rewrites it.
                if (it.address == address) it.copy(label = label) else it
            },
        )
    }

    fun privateKey(address: String): String? {
        val wallet = listWallets().firstOrNull { it.address == address } ?: return null
        return runCatching {
            String(KeystoreVault.decrypt(b64ToBytes(wallet.encryptedPrivateKey)))
        }.getOrNull()
    }

    /**
     * Decrypt + return the mnemonic associated with an account, if any.
     * Returns null when the account is unknown, has no stored mnemonic,
     * or the decrypt fails.
     */
    fun mnemonic(address: String): String? {
        val wallet = listWallets().firstOrNull { it.address == address } ?: return null
        val enc = wallet.encryptedMnemonic ?: return null
        return runCatching {
            String(KeystoreVault.decrypt(b64ToBytes(enc)))
        }.getOrNull()
    }

    /**
     * Retrieve the plaintext private key for export.
     *
     * Returns null if the address is unknown or the keystore decrypt
     * fails.
     */
    fun exportPrivateKey(address: String): String? = privateKey(address)

    // Finds the first wallet of the group that carries a mnemonic; wallets
    // without a group id count as their own group when they hold a mnemonic.
    fun groupMnemonic(family: String): String? {
        val wallets = listWallets()
        val seedWallet =
            wallets.firstOrNull { (it.groupId ?: (if (it.encryptedMnemonic != null) it.address else null)) == family && it.encryptedMnemonic != null }
                ?: return null
        return mnemonic(seedWallet.address)
    }

    companion object {
        private const val KEY_WALLETS = "wallets"
    }
}

/**
 * The NO_WRAP flag keeps the stored strings free of line breaks, and decoding uses the same flag.
 */
fun bytesToB64(bytes: ByteArray): String =
    Base64.encodeToString(bytes, Base64.NO_WRAP)

fun b64ToBytes(b64: String): ByteArray =
    Base64.decode(b64, Base64.NO_WRAP)
