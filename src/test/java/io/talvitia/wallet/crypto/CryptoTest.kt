/*
 * Unit-checks the Crypto helpers without Android. A BIP-39 wordlist is loaded once from the app's
 * assets before any test runs. The tests then build and validate mnemonics, derive wallets from
 * words and from raw keys, recover a transfer signature against JSON written by hand, and compare
 * GoJson's output with a literal string. The wordlist must be set before any mnemonic call, so it
 * is loaded in a @BeforeClass hook.
 */
package io.talvitia.wallet.crypto

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

class CryptoTest {
    companion object {
        @BeforeClass @JvmStatic fun wordlist() {
            // The path is relative to the working directory, so these tests must run from the
            // module root. Trimming lines and dropping blank ones keeps a trailing newline from
            // becoming an empty word.
            Crypto.initWordlist(File("src/main/assets/bip39_english.txt").readLines().map { it.trim() }.filter { it.isNotEmpty() })
        }
    }

    @Test fun mnemonicFromKnownEntropyIsStable() {
        val entropy = Crypto.hexToBytes("7f7f7f7f7f7f7f7f7f7f7f7f7f7f7f7f")
        val words = Crypto.mnemonicFromEntropy(entropy)
        // The BIP-39 reference vector for this entropy.
        assertEquals("legal winner thank year wave sausage worth useful legal winner thank yellow", words.joinToString(" "))
        assertTrue(Crypto.validateMnemonic(words))
        val first = Crypto.walletFromMnemonic(words, 0)
        // Deriving twice must give equal wallets, so nothing random may enter the path from words
        // to keys.
        assertEquals(first, Crypto.walletFromMnemonic(words, 0))
        assertEquals(first.address, Crypto.addressFromPrivateKey(Crypto.hexToBytes(first.privateKey)))
        assertTrue(first.address != Crypto.walletFromMnemonic(words, 1).address)
        // The last word carries checksum bits, so swapping it for another list word must make
        // validation fail.
        assertFalse(Crypto.validateMnemonic(words.dropLast(1) + "zoo"))
    }

    @Test fun mnemonicDerivesTheStandardFirstAccount() {
        // BIP-39 seed (PBKDF2-HMAC-SHA512) and BIP-32 non-hardened steps (compressed parent key) at m/44'/60'/0'/0/0.
        val words = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about".split(" ")
        assertEquals("0x9858EfFD232B4033E47d90003D41EC34EcaEda94", Crypto.walletFromMnemonic(words, 0).address)
    }

    @Test fun signedTransferRecoversToSigner() {
        val keys = Crypto.walletFromPrivateKey("0x" + "11".repeat(32))
        val to = "0x000000000000000000000000000000000000dEaD"
        // The JSON below must hold these same values in the order the signer marshals them. Any
        // change in key order or spacing alters the hash and so the recovered address.
        val sig = TxSigner.signTransfer("talvitia-1", keys.address, to, 5_000, 3, 10, keys.privateKey)
        // The bytes a Go node re-marshals from the same fields.
        val json = """{"chain_id":"talvitia-1","from":"${keys.address}","to":"$to","amount":5000,"nonce":3,"fee":10}"""
        // Recovery works on the Keccak-256 digest of the exact bytes, so the signature must cover
        // that digest and not the raw text.
        val recovered = Crypto.recoverAddress(Crypto.keccak256(json.toByteArray()), Crypto.hexToBytes(sig))
        assertEquals(keys.address, recovered)
    }

    @Test fun goJsonWritesGoCompactForm() {
        val payload = GoJson.obj {
            put("z", "a\"b\\c\n<tag>&\u2028")
            // Int and Long print alike, and null prints as null inside an array.
            put("n", listOf(1, 2L, true, null))
            // putIf with false adds nothing, so this object marshals with k alone, and ü stays
            // literal UTF-8.
            put("o", GoJson.obj { o -> o["k"] = "ü"; o.putIf(false, "skip", 1) })
            // Keys come out in insertion order (z, n, o, e) rather than sorted, and an empty map
            // is written as {}.
            put("e", emptyMap<String, Any>())
        }
        assertEquals(
            """{"z":"a\"b\\c\n\u003ctag\u003e\u0026\u2028","n":[1,2,true,null],"o":{"k":"ü"},"e":{}}""",
            GoJson.marshal(payload),
        )
    }
}
