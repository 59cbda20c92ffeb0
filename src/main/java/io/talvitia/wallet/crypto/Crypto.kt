/*
 * Derives EVM wallet keys, addresses and signatures on secp256k1, and seals byte blobs with
 * AES-GCM. A mnemonic becomes a PBKDF2 seed, which an HMAC-SHA512 walk along m/44'/60'/0'/0/index
 * turns into a private key; keysFromPriv then renders the hex key, the 0x04 public key and the
 * EIP-55 address. Signing emits low-S r||s||recId and picks recId by running recoverPublicKey
 * against the signer's own point; recoverAddress reuses that recovery to verify. Shared state is
 * one SecureRandom and a wordlist that initWordlist must install before mnemonics can be
 * generated.
 */
package io.talvitia.wallet.crypto

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.digests.KeccakDigest
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.crypto.signers.HMacDSAKCalculator
import org.bouncycastle.jce.ECNamedCurveTable
import org.bouncycastle.math.ec.ECPoint

/**
 * EVM-compatible secp256k1 key derivation, keccak-256 / EIP-55 addresses, and
 * AES-GCM encryption. Uses BouncyCastle (keccak/HMAC/secp256k1/PBKDF2) + the
 * platform JCE (AES-GCM).
 */
object Crypto {
    /**
     * The curve parameters are loaded once; DOMAIN repackages them for ECDSASigner, while CURVE
     * serves point math and decoding.
     */
    private val CURVE = ECNamedCurveTable.getParameterSpec("secp256k1")
    private val DOMAIN = ECDomainParameters(CURVE.curve, CURVE.g, CURVE.n, CURVE.h)
    private val N = CURVE.n
    // secp256k1 field prime p: the j-th x-coordinate only exists below p.
    private val P = CURVE.curve.field.characteristic
    // Low-S bound: signatures are canonicalised to s ≤ n/2.
    private val HALF_ORDER = N.shiftRight(1)

    private val random = SecureRandom()
    /**
     * Empty until initWordlist runs; mnemonicFromEntropy throws and validateMnemonic returns false
     * while it is empty.
     */
    private var wordlist: List<String> = emptyList()

    // --- hashing ---

    fun keccak256(data: ByteArray): ByteArray {
        // KeccakDigest uses the original Keccak padding rather than standardized SHA3-256, which
        // is the hash EVM addresses need.
        val d = KeccakDigest(256)
        val out = ByteArray(32)
        d.update(data, 0, data.size)
        d.doFinal(out, 0)
        return out
    }

    fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    fun sha256Hex(data: ByteArray): String = bytesToHex(sha256(data))

    fun bytesToHex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it) }

    /**
     * Two hex digits per byte after an optional 0x prefix; the output length is length/2, so
     * "0xabc" yields the single byte 0xab.
     */
    fun hexToBytes(hex: String): ByteArray {
        val clean = hex.removePrefix("0x")
        return ByteArray(clean.length / 2) { ((Character.digit(clean[it * 2], 16) shl 4) + Character.digit(clean[it * 2 + 1], 16)).toByte() }
    }

    // --- keys ---

    fun randomPrivateKey(): ByteArray {
        // Rejection sampling keeps a 32-byte draw only if it lies in [1, n-1], the valid private
        // key range; zero or anything at least n is redrawn.
        while (true) {
            val key = ByteArray(32).also { random.nextBytes(it) }
            val d = key.toBigInt()
            if (d.signum() > 0 && d < N) return key
        }
    }

    /**
     * normalize gives affine coordinates, so getEncoded and the equality test in sign compare x
     * and y directly.
     */
    fun pubPoint(priv: ByteArray): ECPoint =
        CURVE.g.multiply(priv.toBigInt()).normalize()

    /** 64-byte uncompressed public key (x||y, no 0x04 prefix). */
    fun uncompressedPublicKey(priv: ByteArray): ByteArray {
        val encoded = pubPoint(priv).getEncoded(false) // 0x04 || x || y
        return encoded.copyOfRange(1, encoded.size)
    }

    /** `0x`-prefixed, EIP-55 checksummed address from a 64-byte uncompressed key. */
    fun addressFromPublicKey(pubUncompressed: ByteArray): String {
        // The address is bytes 12..31, the last 20 bytes, of keccak-256 over the 64-byte key.
        val hash = keccak256(pubUncompressed)
        return toChecksumAddress(bytesToHex(hash.copyOfRange(12, 32)))
    }

    fun addressFromPrivateKey(priv: ByteArray): String =
        addressFromPublicKey(uncompressedPublicKey(priv))

    /** `0x`-prefixed 65-byte uncompressed public key. */
    fun publicKeyHex(priv: ByteArray): String =
        "0x04${bytesToHex(uncompressedPublicKey(priv))}"

    // --- EIP-55 ---

    fun toChecksumAddress(lowerHex: String): String {
        // A hex letter is upper-cased when the matching hash character is '8' or above, which
        // letters 'a'..'f' also satisfy. Example: address char 'a' over hash char 'c' becomes 'A';
        // over '3' it stays 'a'. Digits never change.
        val hex = lowerHex.removePrefix("0x").lowercase()
        val hash = bytesToHex(keccak256(hex.toByteArray(Charsets.US_ASCII)))
        val sb = StringBuilder("0x")
        for (i in hex.indices) {
            val c = hex[i]
            sb.append(if (!c.isDigit() && hash[i] >= '8') c.uppercaseChar() else c)
        }
        return sb.toString()
    }

    /**
     * More than 64 hex characters runs past the 64-character hash and throws, so such input comes
     * back only lowercased.
     */
    fun normalizeAddress(address: String): String =
        try {
            toChecksumAddress(address)
        } catch (e: Exception) {
            address.lowercase()
        }

    // --- signing ---

    /** Sign a 32-byte hash. Returns 65-byte `r||s||recId` (recId 0/1). */
    fun sign(hash: ByteArray, priv: ByteArray): ByteArray {
        // Nonces are derived deterministically with HMAC-SHA256 from key and hash, so equal inputs
        // give equal signatures.
        val signer = ECDSASigner(HMacDSAKCalculator(SHA256Digest()))
        signer.init(true, ECPrivateKeyParameters(priv.toBigInt(), DOMAIN))
        val sig = signer.generateSignature(hash)
        var r = sig[0]
        var s = sig[1]
        // Replacing s with n-s keeps the signature valid but flips R's y parity, so recId is
        // searched afterwards instead of being taken from the signer.
        if (s > HALF_ORDER) s = N.subtract(s) // low-S
        val pub = pubPoint(priv)
        // Only the x = r candidates (recId 0 and 1) are tried; the one that reproduces the
        // signer's point becomes the last byte.
        for (recId in 0..1) {
            val recovered = recoverPublicKey(hash, r, s, recId) ?: continue
            if (recovered == pub) {
                val out = ByteArrayOutputStream(65)
                out.write(leftPad32(r.toByteArray()))
                out.write(leftPad32(s.toByteArray()))
                out.write(recId)
                return out.toByteArray()
            }
        }
        throw IllegalStateException("recovery id not found")
    }

    /** Recover the signing public key for `(hash, r, s, recId)`; null if invalid. */
    fun recoverPublicKey(hash: ByteArray, r: BigInteger, s: BigInteger, recId: Int): ECPoint? {
        // Bit 1 of recId selects x = r + n, the second x candidate, and bit 0 selects y parity.
        if (r.signum() <= 0 || r >= N || s.signum() <= 0 || s >= N) return null
        // R = decompress(x = r + n*(recId/2), y parity = recId&1). The j-th candidate
        // x only exists below the p field prime; decode throws beyond it.
        val x = r.add(N.multiply(BigInteger.valueOf((recId shr 1).toLong())))
        // Example: recId 27 gives 27 shr 1 = 13 and x = r + 13n, far above p, so null is returned
        // before decoding.
        if (x >= P) return null
        // recId 0 gives prefix 0x02 (even y) and 1 gives 0x03 (odd y).
        val prefix = byteArrayOf(((recId and 1) or 2).toByte()) // compressed prefix 0x02/0x03 by y parity
        val encoded = prefix + leftPad32(x.toByteArray())
        val R = try {
            CURVE.curve.decodePoint(encoded).normalize()
        } catch (_: Exception) {
            return null
        }
        if (R.isInfinity) return null
        val rInv = r.modInverse(N)
        val eBig = hash.toBigInt().mod(N)
        // Q_pub = r^-1 * (s*R - e*G) == recovered pubkey.
        val sR = R.multiply(s.multiply(rInv).mod(N))
        // Both scalars are reduced mod n, and their sum is Q = r^-1·(s·R − e·G).
        val eG = CURVE.g.multiply(eBig.negate().mod(N).multiply(rInv).mod(N))
        val q = sR.add(eG).normalize() // s*R and (-e*r^-1)*G: both mod N → r^-1·(s·R − e·G)
        if (q.isInfinity) return null
        return q
    }

    /**
     * Recover the EIP-55 checksummed 0x signer address of a 65-byte `r||s||v` signature
     * over the 32-byte `hash` — the verify half of [sign] (round-trips it). Throws
     * [IllegalArgumentException] for a malformed signature.
     */
    fun recoverAddress(hash: ByteArray, signature: ByteArray): String {
        require(signature.size == 65) { "signature must be 65 bytes" }
        val r = signature.copyOfRange(0, 32).toBigInt()
        val s = signature.copyOfRange(32, 64).toBigInt()
        // The last byte goes in unchanged as recId, so output of sign round-trips, while a
        // 27/28-style v fails recovery and trips the require below.
        val q = recoverPublicKey(hash, r, s, signature[64].toInt())
        require(q != null) { "signature recovery failed" }
        return addressFromPublicKey(q.normalize().getEncoded(false).copyOfRange(1, 65))
    }

    /**
     * BigInteger.toByteArray adds a 0x00 sign byte when the top bit is set, giving 33 bytes for a
     * 256-bit value. That byte is stripped, and shorter values are right-aligned in 32 zero bytes.
     */
    private fun leftPad32(bytes: ByteArray): ByteArray {
        val b = if (bytes.isNotEmpty() && bytes[0].toInt() == 0) bytes.copyOfRange(1, bytes.size) else bytes
        return ByteArray(32).also { b.copyInto(it, 32 - b.size) }
    }

    /**
     * Signum 1 reads the bytes as unsigned big-endian, so a set top bit never turns a key or hash
     * negative.
     */
    private fun ByteArray.toBigInt() = BigInteger(1, this)

    // --- BIP-39 mnemonics (the wordlist is installed by the caller) ---

    /** Install the 2048-word BIP-39 list. */
    fun initWordlist(words: List<String>) {
        require(words.size == 2048) { "BIP39 wordlist must have 2048 entries" }
        wordlist = words
    }

    val isWordlistReady: Boolean get() = wordlist.size == 2048

    /**
     * Masking to 0..255 keeps negative bytes from printing a sign; each byte yields exactly 8
     * binary characters.
     */
    private fun toBits(bytes: ByteArray): String =
        bytes.joinToString("") { it.toInt().and(0xff).toString(2).padStart(8, '0') }

    fun mnemonicFromEntropy(entropy: ByteArray): List<String> {
        require(wordlist.size == 2048) { "wordlist not initialized" }
        // The checksum is one bit per 32 entropy bits: 16 bytes gives 4, and the 132 bits split
        // into twelve 11-bit word indices.
        val cs = entropy.size * 8 / 32
        val bits = toBits(entropy) + toBits(sha256(entropy)).take(cs)
        return List(bits.length / 11) { i ->
            val idx = bits.substring(i * 11, (i + 1) * 11).toInt(2)
            wordlist[idx]
        }
    }

    fun validateMnemonic(words: List<String>): Boolean {
        // words*11/33 recovers the checksum length. For 24 words that is 264 bits, cs 8 and 32
        // entropy bytes, and the rebuilt entropy's SHA-256 prefix must equal the trailing bits.
        if (words.size !in listOf(12, 15, 18, 21, 24) || wordlist.size != 2048) return false
        val bits = words.map {
            val idx = wordlist.indexOf(it)
            // This return leaves validateMnemonic itself, from inside the inline map lambda, so
            // any unknown word yields false.
            if (idx < 0) return false
            idx.toString(2).padStart(11, '0')
        }.joinToString("")
        val cs = words.size * 11 / 33
        val entBits = bits.length - cs
        val entropy = ByteArray(entBits / 8) { i ->
            var b = 0
            for (j in 0 until 8) if (bits[i * 8 + j] == '1') b = b or (0x80 shr j)
            b.toByte()
        }
        return toBits(sha256(entropy)).take(cs) == bits.substring(entBits)
    }

    /** Seed: PBKDF2-HMAC-SHA512, 2048 rounds, 512-bit output, salt = "mnemonic"+passphrase. */
    fun seedFromMnemonic(words: List<String>, passphrase: String): ByteArray {
        val gen = PKCS5S2ParametersGenerator(SHA512Digest())
        val pass = words.joinToString(" ").toByteArray(Charsets.UTF_8)
        val salt = ("mnemonic" + passphrase).toByteArray(Charsets.UTF_8)
        gen.init(pass, salt, 2048)
        return (gen.generateDerivedParameters(512) as KeyParameter).key
    }

    /** BIP-32 style CKDpriv walk; returns (priv, chainCode). Hardened via 0x00||ser256(k). */
    fun deriveBip32Node(seed: ByteArray, path: List<String>): Pair<ByteArray, ByteArray> {
        // The master node is HMAC-SHA512 keyed with "Bitcoin seed"; the left 32 bytes are the key
        // and the right 32 the chain code.
        val hmac = Mac.getInstance("HmacSHA512")
        hmac.init(SecretKeySpec("Bitcoin seed".toByteArray(Charsets.US_ASCII), "HmacSHA512"))
        val I = hmac.doFinal(seed)
        var priv = I.copyOfRange(0, 32)
        var cc = I.copyOfRange(32, 64)
        for (segment in path) {
            val hardened = segment.endsWith("'")
            // A trailing apostrophe marks hardened, so "44'" becomes 44 | 0x80000000 = 0x8000002C,
            // serialized big-endian below.
            val index = segment.trimEnd('\'').toInt() or (if (hardened) 0x80000000.toInt() else 0)
            val data = if (hardened) {
                byteArrayOf(0) + priv
            } else {
                // 33-byte compressed public key (0x02/0x03 || x).
                pubPoint(priv).getEncoded(true)
            }
            val indexBytes = byteArrayOf((index ushr 24).toByte(), (index ushr 16).toByte(),
                (index ushr 8).toByte(), index.toByte())
            // The same Mac is re-keyed with the parent chain code at every level.
            hmac.init(SecretKeySpec(cc, "HmacSHA512"))
            val I2 = hmac.doFinal(data + indexBytes)
            val il = I2.copyOfRange(0, 32).toBigInt()
            // The child key is (IL + parent) mod n; a zero result is rejected.
            val childK = il.add(priv.toBigInt()).mod(N)
            require(childK.signum() != 0) { "derived key is zero" }
            priv = leftPad32(childK.toByteArray())
            cc = I2.copyOfRange(32, 64)
        }
        return priv to cc
    }

    /** Derive the full EVM wallet for account `pathIndex` from a mnemonic. */
    fun walletFromMnemonic(words: List<String>, pathIndex: Int, passphrase: String = ""): WalletKeys {
        val seed = seedFromMnemonic(words, passphrase)
        // The chain code is dropped because only the leaf private key is needed.
        val (priv, _) = deriveBip32Node(seed, listOf("44'", "60'", "0'", "0", pathIndex.toString()))
        return keysFromPriv(priv)
    }

    /**
     * The hex may carry 0x or not; keysFromPriv re-emits the key with 0x.
     */
    fun walletFromPrivateKey(privHex: String): WalletKeys = keysFromPriv(hexToBytes(privHex))

    fun generateMnemonicWallet(): Pair<WalletKeys, List<String>> {
        // 16 random bytes give 12 words; this needs the installed wordlist and always uses index 0
        // with an empty passphrase.
        val words = mnemonicFromEntropy(randomBytes(16))
        return walletFromMnemonic(words, 0) to words
    }

    private fun keysFromPriv(priv: ByteArray) = WalletKeys(
        privateKey = prefixed(bytesToHex(priv)),
        publicKey = publicKeyHex(priv),
        address = addressFromPrivateKey(priv),
    )

    // --- AES-GCM (blob = nonce(12) || ciphertext||tag) ---

    fun aesGcmEncrypt(key: ByteArray, plain: ByteArray): ByteArray {
        // A fresh 12-byte nonce per call is prepended so decryption can read it back; doFinal
        // appends the 128-bit tag.
        val nonce = randomBytes(12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        return nonce + cipher.doFinal(plain)
    }

    fun aesGcmDecrypt(key: ByteArray, blob: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, blob.copyOfRange(0, 12)),
        )
        // doFinal checks the tag and throws AEADBadTagException if the key or blob does not match.
        return cipher.doFinal(blob.copyOfRange(12, blob.size))
    }

    fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

    /**
     * An existing 0x is kept, so already-prefixed input is not double-prefixed.
     */
    private fun prefixed(s: String): String = if (s.startsWith("0x")) s else "0x$s"
}
