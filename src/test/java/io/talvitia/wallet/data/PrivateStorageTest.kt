/*
 * Exercises PrivateStorage's two sealing layers in memory. A file segment is encrypted under a
 * data key, bound to a key hash, nonce base, segment index and plan hash. The data key itself is
 * wrapped under a key derived from a passcode and salt. Each test decrypts with the right inputs,
 * then expects AEADBadTagException when only the key or the passcode differs.
 */
package io.talvitia.wallet.data

import io.talvitia.wallet.crypto.Crypto
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PrivateStorageTest {
    @Test fun encryptedSegmentDecryptsOnlyWithItsDataKey() {
        val key = Crypto.randomBytes(32)
        val nonceBase = Crypto.randomBytes(32)
        val keyHash = Crypto.sha256Hex(key)
        // The plan hash binds the segment to these layout values, and decryption must be given the
        // same hash.
        val plan = PrivateStorage.segmentPlanHash(keyHash, nonceBase, 5, 4194304, 1)
        val plain = "hello".toByteArray()
        val sealed = PrivateStorage.encryptSegment(plain, key, nonceBase, keyHash, 0, plan, ByteArray(32))
        assertArrayEquals(plain, PrivateStorage.decryptSegment(sealed, key, nonceBase, keyHash, 0, plan, ByteArray(32)))
        assertThrows(AEADBadTagException::class.java) {
            PrivateStorage.decryptSegment(sealed, Crypto.randomBytes(32), nonceBase, keyHash, 0, plan, ByteArray(32))
        }
    }

    @Test fun passcodeWrappedKeyOpensOnlyWithItsPasscode() {
        val algorithm = "AES-256-GCM/passcode-wrap-v1"
        val code = PrivateStorage.formatAccessCode(Crypto.randomBytes(16))
        val salt = Crypto.randomBytes(16)
        val dataKey = Crypto.randomBytes(32)
        val (wrapped, nonce) = PrivateStorage.wrapDataKey(dataKey, PrivateStorage.derivePasscodeWrappingKey(code, salt), algorithm, Crypto.randomBytes(12))
        assertArrayEquals(dataKey, PrivateStorage.unwrapDataKey(wrapped, nonce, PrivateStorage.derivePasscodeWrappingKey(code, salt), algorithm))
        // Changing the last character to B if it was A, and to A otherwise, guarantees the wrong
        // code really differs from the right one.
        val wrongCode = code.dropLast(1) + (if (code.last() == 'A') 'B' else 'A')
        assertThrows(AEADBadTagException::class.java) {
            PrivateStorage.unwrapDataKey(wrapped, nonce, PrivateStorage.derivePasscodeWrappingKey(wrongCode, salt), algorithm)
        }
    }
}
