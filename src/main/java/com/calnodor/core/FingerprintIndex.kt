package com.calnodor.core

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Immutable hash → frame index. Entries sorted by hash, packed as
 * `(hash.toLong() shl 32) or (t.toLong() and 0xffffffff)` so queries find all
 * equal-hash entries with one binary search and a forward scan.
 */
class FingerprintIndex private constructor(
    private val entries: LongArray,
    /** Number of [FingerprintParams.HOP] hops represented. */
    val frameCount: Int,
) {
    val size get() = entries.size
    /**
     * frameCount × 32 ms; 1000 frames give 32000 ms.
     */
    val durationMs get() = Math.round(frameCount * FingerprintParams.FRAME_MS)

    /**
     * For every query anchor, find index entries with the same hash (within ±1 on the
     * frame-delta field) and vote for offset = t_index − t_anchor. The global peak is found
     * over ±1 neighboring offsets; timing then comes from that window's vote-weighted
     * centroid, with the window's vote sum as score.
     */
    fun match(query: HashList, minOffset: Int = Int.MIN_VALUE, maxOffset: Int = Int.MAX_VALUE): MatchResult? {
        val votes = HashMap<Int, Int>()

        for (q in 0 until query.size) {
            val hash = query.hashes[q]
            val t = query.frames[q]
            // The low 6 bits hold the frame delta; freqFields keeps both frequency fields.
            val df = hash and 0x3F
            val freqFields = hash and 0x3F.inv()

            // Neighbouring deltas are also tried, so a pair whose timing moved by one hop still
            // votes. 0 and 64 are skipped; 64 would spill into the f2 field.
            for (b in (df - 1)..(df + 1)) {
                if (b <= 0 || b >= FingerprintParams.TARGET_DF_MAX) continue
                val key = freqFields or b
                // Hashes fit in 22 bits, so packed longs are non-negative and sort by hash first.
                // key shl 32 is the smallest entry a hash can have.
                var lo = lowerBound(key)
                var hi = lo
                while (hi < entries.size && (entries[hi] ushr 32).toInt() == key) hi++
                if (hi - lo > FingerprintParams.MAX_OCCURRENCES) continue
                while (lo < hi) {
                    val indexFrame = (entries[lo++] and 0xFFFFFFFF).toInt()
                    // A true match puts many pairs on the same index-minus-query offset.
                    val offset = indexFrame - t
                    if (offset in minOffset..maxOffset) {
                        votes[offset] = (votes[offset] ?: 0) + 1
                    }
                }
            }
        }

        // null when no hash matched inside the offset range.
        if (votes.isEmpty()) return null

        // Smooth each offset with its ±1 neighbors and take the peak; ties go to the offset nearest zero.
        var bestOffset = 0
        var bestScore = -1
        for (offset in votes.keys) {
            // Votes 3, 10, 4 at offsets 99, 100, 101 give offset 100 a score of 17.
            val s = votes[offset]!! + (votes[offset - 1] ?: 0) + (votes[offset + 1] ?: 0)
            if (s > bestScore || (s == bestScore && abs(offset) < abs(bestOffset))) {
                bestScore = s
                bestOffset = offset
            }
        }
        // runnerUp is the best smoothed score more than 5 frames from the peak, so the peak's own
        // neighbours never count against it. It is 0 if there is none.
        var runnerUp = 0
        for ((offset, v) in votes) {
            if (abs(offset - bestOffset) > FingerprintParams.NEIGHBOR_EXCLUSION_FRAMES) {
                runnerUp = maxOf(runnerUp, v + (votes[offset - 1] ?: 0) + (votes[offset + 1] ?: 0))
            }
        }

        // Sub-frame offset: vote-weighted centroid of the peak bin and its two neighbors.
        val v = votes[bestOffset] ?: 0
        // With votes 3, 10, 4: (4 − 3) / 17 ≈ 0.06, so the offset is 100.06. frac always lies in
        // [-1, 1].
        val frac = ((votes[bestOffset + 1] ?: 0) - (votes[bestOffset - 1] ?: 0)).toDouble() /
            maxOf(1, v + (votes[bestOffset - 1] ?: 0) + (votes[bestOffset + 1] ?: 0))

        return MatchResult(bestOffset + frac, bestScore, runnerUp)
    }

    /**
     * Scale-aware match: query frames and frame deltas are multiplied by [speedRatio],
     * the two frequency fields divided by it, and each scaled frequency field is tried
     * at both its floor and its ceiling. A ratio of 1 falls back to the plain match.
     * The returned offset is in the scaled time base.
     */
    fun match(
        query: HashList,
        speedRatio: Double,
        minOffset: Int = Int.MIN_VALUE,
        maxOffset: Int = Int.MAX_VALUE,
    ): MatchResult? {
        if (abs(speedRatio - 1.0) < 1e-6) return match(query, minOffset, maxOffset)

        val out = HashList(query.size * 4)
        for (q in 0 until query.size) {
            val h = query.hashes[q]
            // Layout: f1 from bit 14, f2 in bits 6..13, delta in bits 0..5. At ratio 1.04, f1 =
            // 100 becomes 96.15 (tries 96 and 97) and delta 25 becomes 26.
            val f1 = (h ushr 14) / speedRatio
            val f2 = ((h ushr 6) and 0xFF) / speedRatio
            val dt = Math.round((h and 0x3F) * speedRatio).toInt()
            if (dt <= 0 || dt >= FingerprintParams.TARGET_DF_MAX) continue
            val t = Math.round(query.frames[q] * speedRatio).toInt()
            // setOf collapses floor and ceil for whole values, so an exact field is not voted
            // twice.
            for (f1c in setOf(floor(f1).toInt(), ceil(f1).toInt())) {
                if (f1c < 0 || f1c >= FingerprintParams.BINS) continue
                for (f2c in setOf(floor(f2).toInt(), ceil(f2).toInt())) {
                    if (f2c in 0 until FingerprintParams.BINS) out.add((f1c shl 14) or (f2c shl 6) or dt, t)
                }
            }
        }
        return match(out, minOffset, maxOffset)
    }

    private fun lowerBound(hash: Int): Int {
        val key = hash.toLong() shl 32
        var lo = 0
        var hi = entries.size
        while (lo < hi) {
            // ushr 1 keeps mid correct even if lo + hi exceeds Int.MAX_VALUE.
            val mid = (lo + hi) ushr 1
            if (entries[mid] < key) lo = mid + 1 else hi = mid
        }
        return lo
    }

    /**
     * Pair entries whose timestamp falls in [fromFrame, toFrame), writing the timestamps
     * re-based to the window start.
     */
    fun pairs(fromFrame: Int, toFrame: Int): HashList {
        // Scans every entry. Output follows hash order, not time order.
        val out = HashList()
        for (entry in entries) {
            val t = (entry and 0xFFFFFFFF).toInt()
            if (t in fromFrame until toFrame) out.add((entry ushr 32).toInt(), t - fromFrame)
        }
        return out
    }

    // --- serialization: big-endian via DataOutputStream/DataInputStream ---

    fun writeTo(output: OutputStream) {
        val stream = DataOutputStream(output).apply {
            writeInt(MAGIC)
            writeInt(FingerprintParams.VERSION)
            writeInt(frameCount)
            writeInt(entries.size)
        }
        // Layout: magic, version, frameCount, count, then longs in 64K-long blocks; readFrom
        // expects the same.
        val buffer = ByteBuffer.allocate(CHUNK * 8).order(ByteOrder.BIG_ENDIAN)
        var written = 0
        while (written < entries.size) {
            buffer.clear()
            val n = minOf(CHUNK, entries.size - written)
            buffer.asLongBuffer().put(entries, written, n)
            stream.write(buffer.array(), 0, n * 8)
            written += n
        }
        // Flushes but leaves the stream open; the caller owns output.
        stream.flush()
    }

    companion object {
        private const val MAGIC = 0x43564650 // "CVFP"
        private const val CHUNK = 64 * 1024

        fun build(hashes: HashList, frameCount: Int): FingerprintIndex = build(listOf(hashes), frameCount)

        fun build(parts: Collection<HashList>, frameCount: Int): FingerprintIndex {
            val entries = LongArray(parts.sumOf { it.size })
            var i = 0
            for (part in parts) {
                for (j in 0 until part.size) {
                    entries[i++] = (part.hashes[j].toLong() shl 32) or (part.frames[j].toLong() and 0xFFFFFFFF)
                }
            }
            // Restores the hash-major order that lowerBound and match rely on. Frames from every
            // part share one time base, and duplicates are kept.
            entries.sort()
            return FingerprintIndex(entries, frameCount)
        }

        fun readFrom(input: InputStream): FingerprintIndex {
            val data = DataInputStream(input)
            if (data.readInt() != MAGIC) throw IOException("Not a fingerprint index")
            val version = data.readInt()
            // Any other version is rejected, newer ones included.
            if (version != FingerprintParams.VERSION) {
                throw IOException("Index version $version is outdated")
            }
            val frameCount = data.readInt()
            val size = data.readInt()
            val entries = LongArray(size)
            val buffer = ByteArray(CHUNK * 8)
            var read = 0
            while (read < size) {
                val n = minOf(CHUNK, size - read)
                // readFully throws EOFException on truncated input.
                data.readFully(buffer, 0, n * 8)
                ByteBuffer.wrap(buffer, 0, n * 8).order(ByteOrder.BIG_ENDIAN)
                    .asLongBuffer().get(entries, read, n)
                read += n
            }
            return FingerprintIndex(entries, frameCount)
        }
    }
}
