package io.talvitia.wallet.security

import android.content.Context
import io.talvitia.wallet.crypto.Crypto
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator
import org.bouncycastle.crypto.params.KeyParameter
import java.security.MessageDigest

enum class LockMode { OFF, PIN, BIOMETRIC }

/**
 * The app lock's settings in SharedPreferences `talvitia_lock`: the mode, and the PIN as a salted
 * PBKDF2-HMAC-SHA256 hash (never the PIN itself).
 */
class LockStore(context: Context) {
    private val prefs = context.getSharedPreferences("talvitia_lock", Context.MODE_PRIVATE)

    var mode: LockMode
        get() = prefs.getString(KEY_MODE, null)?.let { runCatching { LockMode.valueOf(it) }.getOrNull() } ?: LockMode.OFF
        @JvmName("storeMode") set(value) { prefs.edit().putString(KEY_MODE, value.name).apply() }

    /** Locking needs a mode and a PIN to unlock with (the PIN stays the fallback for biometrics). */
    val enabled: Boolean get() = mode != LockMode.OFF && hasPin()

    fun hasPin(): Boolean = prefs.contains(KEY_HASH)

    fun setMode(mode: LockMode) { this.mode = mode }

    fun setPin(pin: String, mode: LockMode) {
        val salt = Crypto.randomBytes(16)
        prefs.edit()
            .putString(KEY_SALT, Crypto.bytesToHex(salt))
            .putString(KEY_HASH, Crypto.bytesToHex(hash(pin, salt)))
            .putString(KEY_MODE, mode.name)
            .apply()
    }

    fun enableAndSet(pin: String, modeName: String) = setPin(pin, LockMode.valueOf(modeName))

    fun verifyPin(pin: String): Boolean {
        val salt = prefs.getString(KEY_SALT, null) ?: return false
        val stored = prefs.getString(KEY_HASH, null) ?: return false
        return MessageDigest.isEqual(hash(pin, Crypto.hexToBytes(salt)), Crypto.hexToBytes(stored))
    }

    fun disable() {
        prefs.edit().remove(KEY_HASH).remove(KEY_SALT).putString(KEY_MODE, LockMode.OFF.name).apply()
    }

    private fun hash(pin: String, salt: ByteArray): ByteArray {
        val gen = PKCS5S2ParametersGenerator(SHA256Digest())
        gen.init(pin.toByteArray(Charsets.UTF_8), salt, ITERATIONS)
        return (gen.generateDerivedParameters(256) as KeyParameter).key
    }

    private companion object {
        const val KEY_MODE = "mode"
        const val KEY_HASH = "pin_hash"
        const val KEY_SALT = "pin_salt"
        const val ITERATIONS = 20_000
    }
}
