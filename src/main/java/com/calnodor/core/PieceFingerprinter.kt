package com.calnodor.core

/**
 * Streaming fingerprinter whose frame boundaries are aligned to absolute
 * multiples of the 256-sample hop, so frame indices are comparable between
 * pieces. Only hashes whose absolute frame lies in [keepFrom, keepUntil) are kept.
 */
class PieceFingerprinter(
    firstSample: Long,
    private val keepFrom: Int,
    private val keepUntil: Int,
) {
    val hashes = HashList(16384)
    private var skip: Int
    private val firstFrame: Int

    init {
        // Samples up to the next hop multiple are dropped. With firstSample 1000, skip is 24, so
        // frame 0 starts at sample 1024, which is absolute frame 4.
        skip = ((FingerprintParams.HOP - firstSample % FingerprintParams.HOP) % FingerprintParams.HOP).toInt()
        val offset = firstSample + skip
        firstFrame = (offset / FingerprintParams.HOP).toInt()
    }

    fun feed(samples: FloatArray, count: Int) {
        // A buffer no longer than the remaining skip is discarded whole.
        if (skip >= count) { skip -= count; return }
        if (skip > 0) {
            val cut = samples.copyOfRange(skip, count)
            skip = 0
            fingerprinter.feed(cut, cut.size)
        } else fingerprinter.feed(samples, count)
    }

    fun finish() = fingerprinter.finish()

    private val fingerprinter = Fingerprinter { hash, frame ->
        val absolute = firstFrame + frame
        if (absolute in keepFrom until keepUntil) hashes.add(hash, absolute)
    }

    companion object {
        const val LEAD_IN_MS = 10_000L
        const val LEAD_OUT_MS = 2_000L

        fun frameAt(ms: Long): Int {
            // At 8 samples per ms, 1000 ms is sample 8000, which is frame 31.
            val sample = ms * FingerprintParams.SAMPLE_RATE / 1000
            return (sample / FingerprintParams.HOP).toInt()
        }
    }
}
