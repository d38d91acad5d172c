package com.calnodor.core

/**
 * Mic window -> movie position. When the movie runs at a different speed, its own timebase is
 * scaled by a ratio r relative to the mic; SPEED_CANDIDATES lists the ratios to try.
 */
object WindowMatcher {
    const val LOCAL_SEARCH_MS = 2000L

    /**
     * 1/0.96 (about 1.0417) is the inverse of 0.96, so a movie running 4% slower and one running
     * 4% faster are both tried.
     */
    val SPEED_CANDIDATES = listOf(1.0, 0.96, 1.0 / 0.96)

    /** Fingerprint a raw PCM16 window (recorded at sampleRate). */
    fun fingerprintPcm16(pcm: ShortArray, count: Int, sampleRate: Int): HashList {
        val out = HashList()
        val fingerprinter = Fingerprinter { f, fr -> out.add(f, fr) }
        val downsampler = Downsampler(sampleRate) { buf, len -> fingerprinter.feed(buf, len) }
        downsampler.feedPcm16(pcm, count, 1)
        // This runs after all samples are fed, so `out` is returned complete.
        fingerprinter.finish()
        return out
    }

    data class Located(val positionMs: Long?, val score: Int, val nearScore: Int)

    /**
     * Locate the mic window in the movie. `expectedFilmMs` is matched as a local confirmer
     * over ±LOCAL_SEARCH_MS and its score returned as nearScore; the global best is still
     * returned, best=0 if none. `rate` compensates movie playback speed.
     */
    fun locate(index: FingerprintIndex, hashes: HashList, expectedFilmMs: Long? = null,
               rate: Double = 1.0): Located {
        var nearScore = 0
        if (expectedFilmMs != null) {
            // Frame indices, 32 ms per frame.
            val c = Math.round(expectedFilmMs / FingerprintParams.FRAME_MS).toInt()
            // 2000 ms over 32 ms frames is 62.5, rounded to 63. For an expected position of 10000
            // ms, c is 313 and frames 250 through 376 are searched.
            val span = Math.round(LOCAL_SEARCH_MS / FingerprintParams.FRAME_MS).toInt()
            nearScore = index.match(hashes, speedRatio = rate,
                minOffset = c - span, maxOffset = c + span)?.score ?: 0
        }
        /**
         * The global match ignores the local window, so it runs even when nearScore is 0.
         */
        val global = index.match(hashes, speedRatio = rate)
        return if (global == null) Located(null, 0, nearScore)
        else Located(global.positionMs, global.score, nearScore)
    }

    /** Fingerprints the raw PCM window and locates it at speed ratio 1.0 without an expected position. */
    fun locate(index: FingerprintIndex, pcm: ShortArray, count: Int, sampleRate: Int): Pair<Long?, Int> {
        val r = locate(index, fingerprintPcm16(pcm, count, sampleRate), rate = 1.0)
        return r.positionMs to r.score
    }
}
