package io.talvitia.wallet.crypto

import java.util.Base64

/**
 * An agent key's name as the node stores it: AES-GCM under a key derived from the master wallet's
 * private key and address, so only the master's own wallet can read it back.
 */
object AgentKeyName {
    private const val PREFIX = "enc1:"

    private fun key(masterPrivateKey: String, masterAddress: String): ByteArray =
        Crypto.sha256(Crypto.hexToBytes(masterPrivateKey) + "talvitia-agent-key-name:${masterAddress.lowercase()}".toByteArray())

    fun encrypt(masterPrivateKey: String, masterAddress: String, name: String): String =
        PREFIX + Base64.getUrlEncoder().withoutPadding()
            .encodeToString(Crypto.aesGcmEncrypt(key(masterPrivateKey, masterAddress), name.toByteArray(Charsets.UTF_8)))

    /** The plain name; a label that was never encrypted is returned as it is, and null when nothing can be read. */
    fun decrypt(masterPrivateKey: String, masterAddress: String, label: String): String? {
        if (!label.startsWith(PREFIX)) return label.ifBlank { null }
        return runCatching {
            String(Crypto.aesGcmDecrypt(key(masterPrivateKey, masterAddress), Base64.getUrlDecoder().decode(label.removePrefix(PREFIX))), Charsets.UTF_8)
        }.getOrNull()
    }
}
