package com.calnodor.core

/**
 * Shared fingerprint parameters. All times are frame indices (one hop = 32 ms).
 */
object FingerprintParams {
    /**
     * Written into index files; readFrom rejects any other value.
     */
    const val VERSION = 1

    const val SAMPLE_RATE = 8000

    /** FFT window and hop in samples at 8 kHz; one hop is 32 ms. */
    const val FFT_SIZE = 512
    /**
     * Half of FFT_SIZE, so consecutive windows overlap by 50%.
     */
    const val HOP = 256

    /** 256 bins of 15.625 Hz over 0..4000 Hz. */
    const val BINS = 256
    const val MIN_BIN = 5   // 78.125 Hz
    const val MAX_BIN = 250 // 3906.25 Hz

    const val PEAKS_PER_FRAME = 5
    const val PEAK_NEIGHBORHOOD = 6 // compare within +/-6 bins
    const val PEAK_THRESHOLD = 0.6

    const val FANOUT = 5
    const val TARGET_DT_MIN = 1
    const val TARGET_DT_MAX = 50 // 1.6 s pair window
    /**
     * One past the largest delta the 6-bit field can hold.
     */
    const val TARGET_DF_MAX = 64 // ~1 kHz

    // Hash packing: [f1:8][f2:8][dframes:6] -> 22 bits.
    const val MAX_OCCURRENCES = 100 // drop ultra-popular hashes at query time
    const val NEIGHBOR_EXCLUSION_FRAMES = 5

    const val BACKGROUND_ALPHA = 0.03
    const val BACKGROUND_WARMUP_FRAMES = 32

    /**
     * 256 × 1000 / 8000 = 32.0 ms per frame.
     */
    const val FRAME_MS = HOP * 1000.0 / SAMPLE_RATE
}
