package io.talvitia.wallet.data

import io.talvitia.wallet.crypto.Crypto
import java.util.Base64
import kotlin.math.ceil

/**
 * Reed-Solomon erasure coding over GF(2^8) (reducing polynomial 0x11d).
 *
 * Encoder: [dataShards] data shards + [parityShards] parity shards. Uses a Vandermonde matrix
 * (row r = r^c) brought into systematic form — the top rows are the identity, so data shards
 * pass through unchanged.
 *
 * Cross parity: XOR of two shard lists element-wise by index. Self-inverse.
 */
object Erasure {

    // ── GF(2^8) bootstrap (polynomial 0x11d, generator 2) ────────────────
    private const val GF_POLY = 0x11d
    /**
     * The largest log sum is 254 + 254 = 508, so the 512 entries let gfMul index without reducing
     * mod 255.
     */
    private val gfExp = ShortArray(512)   // doubled for overflow-free multiply
    private val gfLog = ShortArray(256)

    init {
        var x = 1
        for (i in 0 until 255) {
            gfExp[i] = x.toShort()
            gfLog[x] = i.toShort()
            x = x shl 1
            // Bit 8 is set only when x reaches 256 or more, and XOR with 0x11d clears it, keeping
            // x in 1..255.
            if (x >= 256) x = x xor GF_POLY
        }
        // Entries from 255 on repeat the cycle, so gfExp[i] equals gfExp[i mod 255].
        for (i in 255 until 512) gfExp[i] = gfExp[i - 255]
    }

    private fun gfMul(a: Int, b: Int): Int {
        // gfLog[0] is left as 0 and has no real logarithm, so zero must be handled before the
        // table lookup.
        if (a == 0 || b == 0) return 0
        return gfExp[gfLog[a] + gfLog[b]].toInt()
    }

    private fun gfInv(a: Int): Int {
        if (a == 0) throw IllegalArgumentException("FAR(2^8): inverse of zero")
        // The log is in 0..254, so the index is 1..255. For example, a = 1 gives gfExp[255] =
        // gfExp[0] = 1.
        return gfExp[255 - gfLog[a]].toInt()
    }

    private fun galExp(a: Int, n: Int): Int {
        // This is checked before a == 0, so 0^0 = 1. Row 0 of the Vandermonde matrix is therefore
        // [1, 0, 0, …].
        if (n == 0) return 1
        if (a == 0) return 0
        var log = gfLog[a] * n
        while (log >= 255) log -= 255
        return gfExp[log].toInt()
    }

    private fun Byte.u(): Int = this.toInt() and 0xFF

    /** Build the n×k encoding matrix in systematic form (top k rows = identity). */
    private fun buildEncodingMatrix(dataShards: Int, parityShards: Int): Array<ByteArray> {
        val totalShards = dataShards + parityShards
        // Row r evaluates powers of the point r. Distinct points make any dataShards rows of this
        // matrix invertible.
        val vm = Array(totalShards) { r -> ByteArray(dataShards) { c -> galExp(r and 0xFF, c).toByte() } }
        val top = vm.copyOfRange(0, dataShards)
        // Multiplying by the inverse of the top square turns the first dataShards rows into the
        // identity. Any dataShards rows stay invertible.
        val topInv = invertMatrix(top, dataShards) ?: error("erasure: top matrix is not invertible")
        // encode = vm × topInv (row r → row r of encode)
        return Array(totalShards) { r ->
            ByteArray(dataShards) { c ->
                var v = 0
                // Field addition is XOR, so each entry is a dot product over GF(2^8).
                for (k in 0 until dataShards) v = v xor gfMul(vm[r][k].u(), topInv[k][c].u())
                v.toByte()
            }
        }
    }

    /** Gauss-Jordan invert a k×k GF(2^8) matrix. Returns null if singular. */
    private fun invertMatrix(src: Array<ByteArray>, size: Int): Array<ByteArray>? {
        // Rows are cloned because decode passes rows of the encoding matrix. Eliminating in place
        // would corrupt them.
        val work = Array(size) { src[it].clone() }
        val inv = Array(size) { ByteArray(size) }
        for (i in 0 until size) inv[i][i] = 1
        for (i in 0 until size) {
            var pivot = -1
            // In a finite field any nonzero pivot is exact, so the first one found is taken.
            for (r in i until size) if (work[r][i].toInt() != 0) { pivot = r; break }
            if (pivot == -1) return null
            // Row swaps are mirrored in inv so that it tracks every row operation.
            if (pivot != i) { val tw = work[i]; work[i] = work[pivot]; work[pivot] = tw; val ti = inv[i]; inv[i] = inv[pivot]; inv[pivot] = ti }
            val iv = gfInv(work[i][i].u())
            for (j in 0 until size) { work[i][j] = gfMul(work[i][j].u(), iv).toByte(); inv[i][j] = gfMul(inv[i][j].u(), iv).toByte() }
            // Column i is cleared above and below the pivot, so work ends as the identity and inv
            // as the inverse.
            for (r in 0 until size) {
                if (r == i) continue
                val f = work[r][i].u()
                if (f == 0) continue
                for (c in 0 until size) {
                    work[r][c] = (work[r][c].u() xor gfMul(f, work[i][c].u())).toByte()
                    inv[r][c] = (inv[r][c].u() xor gfMul(f, inv[i][c].u())).toByte()
                }
            }
        }
        return inv
    }

    /** Split zero-padded data into [dataShards] equal shards and append [parityShards] parity shards. */
    fun encodeShards(data: ByteArray, dataShards: Int, parityShards: Int): List<ByteArray> {
        // For example, 10 bytes over 3 shards gives shardSize 4. That pads to 12 bytes, and the
        // last shard ends in 2 zero bytes.
        val shardSize = ceil(data.size.toDouble() / dataShards).toInt()
        val padded = ByteArray(shardSize * dataShards)
        data.copyInto(padded)
        val out = ArrayList<ByteArray>(dataShards + parityShards)
        for (i in 0 until dataShards) out.add(padded.copyOfRange(i * shardSize, (i + 1) * shardSize))
        val enc = buildEncodingMatrix(dataShards, parityShards)
        for (i in 0 until parityShards) {
            // The identity top rows mean the data shards are the split input itself, so only the
            // parity rows are computed.
            val row = enc[dataShards + i]
            val parity = ByteArray(shardSize)
            for (b in 0 until shardSize) {
                var v = 0
                for (c in 0 until dataShards) v = v xor gfMul(row[c].u(), out[c][b].u())
                parity[b] = v.toByte()
            }
            out.add(parity)
        }
        return out
    }

    /**
     * Reconstruct the original data from any [dataShards] of the [dataShards]+[parityShards] shards.
     * Input slice must have exactly [dataShards]+[parityShards] entries; missing shards are null.
     */
    fun decodeShards(shards: List<ByteArray?>, dataShards: Int, parityShards: Int, originalSize: Int): ByteArray? {
        val total = dataShards + parityShards
        // The position in the list is the shard index, so the count must match exactly.
        if (shards.size != total) return null
        val valid = shards.count { it != null }
        if (valid < dataShards) return null

        // All data shards present: concatenate them directly.
        if ((0 until dataShards).all { shards[it] != null }) {
            val result = ByteArray(originalSize)
            var offset = 0
            for (i in 0 until dataShards) {
                val shard = shards[i]!!
                // Clipping to originalSize drops the zero padding. A negative count, past the end,
                // copies nothing.
                val toCopy = minOf(shard.size, originalSize - offset)
                if (toCopy > 0) shard.copyInto(result, offset, 0, toCopy)
                offset += shard.size
            }
            return result
        }

        // All shards are taken to be the size of the first present one.
        val shardSize = shards.first { it != null }!!.size
        val encoding = buildEncodingMatrix(dataShards, parityShards)

        // Collect the first dataShards non-null shards + their encoding rows.
        val validIdx = ArrayList<Int>(dataShards)
        val decodeMatrix = ArrayList<ByteArray>(dataShards)
        val validShards = ArrayList<ByteArray>(dataShards)
        for (i in 0 until total) {
            // Only the first dataShards present shards are used; any further ones are ignored.
            if (validIdx.size >= dataShards) break
            val s = shards[i] ?: continue
            validIdx.add(i); decodeMatrix.add(encoding[i]); validShards.add(s)
        }
        // The data shards equal subInv times the chosen shards, so row out of subInv rebuilds data
        // shard out.
        val subInv = invertMatrix(decodeMatrix.toTypedArray(), dataShards) ?: return null

        val result = ByteArray(originalSize)
        for (out in 0 until dataShards) {
            var shard = shards[out]
            if (shard == null) {
                val rec = ByteArray(shardSize)
                for (b in 0 until shardSize) {
                    var v = 0
                    for (c in 0 until dataShards) v = v xor gfMul(subInv[out][c].u(), validShards[c][b].u())
                    rec[b] = v.toByte()
                }
                shard = rec
            }
            val offset = out * shardSize
            val toCopy = minOf(shard.size, originalSize - offset)
            if (toCopy > 0) shard.copyInto(result, offset, 0, toCopy)
        }
        return result
    }

    /** XOR two shard lists element-wise by index (shorter shards zero-padded); self-inverse. */
    fun crossParity(a: List<ByteArray>, b: List<ByteArray>): List<ByteArray> {
        // Applying this twice with the same b returns a, except that a is zero-extended wherever
        // b's shard was longer.
        require(a.size == b.size) { "cross-parity: shard count mismatch" }
        require(a.isNotEmpty()) { "cross-parity: empty shard slices" }
        return a.indices.map { i ->
            val out = ByteArray(maxOf(a[i].size, b[i].size))
            for (j in out.indices) {
                out[j] = ((if (j < a[i].size) a[i][j].u() else 0) xor (if (j < b[i].size) b[i][j].u() else 0)).toByte()
            }
            out
        }
    }

    /** Merkle root over a flat list of hex hashes; an odd last node is paired with itself. */
    fun merkleRoot(hashes: List<String>): String {
        // An empty list gives the SHA-256 of no bytes. A single hash is returned as is, without
        // hashing.
        if (hashes.isEmpty()) return Crypto.sha256Hex(ByteArray(0))
        var layer = hashes
        while (layer.size > 1) {
            val next = ArrayList<String>(layer.size / 2 + 1)
            var i = 0
            while (i < layer.size) {
                val left = layer[i]
                val right = if (i + 1 < layer.size) layer[i + 1] else left
                // The hex strings themselves are concatenated and hashed, not their decoded bytes,
                // so letter case changes the root.
                next.add(Crypto.sha256Hex((left + right).toByteArray(Charsets.US_ASCII)))
                i += 2
            }
            layer = next
        }
        return layer[0]
    }

    fun bytesToB64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
    /**
     * Invalid Base64 makes the decoder throw IllegalArgumentException.
     */
    fun b64ToBytes(b64: String): ByteArray = Base64.getDecoder().decode(b64)
}
