package com.calnodor.core

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sqrt

/**
 * Landmark fingerprinter operating on 8 kHz mono PCM.
 *
 * Pipeline: STFT, log-magnitude, running-mean spectral whitening, peak picking
 * in the whitened spectrogram, then pairing of peaks into hashes that are
 * reported together with the anchor frame.
 *
 * Parameters:
 *   • hop 256 samples = 32 ms at 8 kHz, FFT length 512
 *   • whitening background from the first 32 frames, then decay 0.03 per frame
 *   • up to 5 peaks per frame, fan-out 5 (up to 5 targets per anchor)
 *   • target zone: 1..50 frames after the anchor
 *   • target band: |Δbin| ≤ 64
 */
class Fingerprinter(private val sink: (hash: Int, frame: Int) -> Unit) {

    companion object {
        /** One-shot fingerprint of a complete recording. */
        fun fingerprint(samples8k: FloatArray, count: Int = samples8k.size): HashList =
            HashList().also { out ->
                Fingerprinter { hash, frame -> out.add(hash, frame) }.apply {
                    feed(samples8k, count)
                    finish()
                }
            }
    }

    // --- DSP scratch ---
    private val fft = Fft(FingerprintParams.FFT_SIZE)
    /**
     * Dividing by 512 rather than 511 gives the periodic Hann form, which suits overlapping
     * frames.
     */
    private val window = DoubleArray(FingerprintParams.FFT_SIZE) { 0.5 - 0.5 * cos(2.0 * Math.PI * it / FingerprintParams.FFT_SIZE) } // Hann
    private val frameBuffer = FloatArray(FingerprintParams.FFT_SIZE)
    private var frameFill = 0
    private val re = DoubleArray(FingerprintParams.FFT_SIZE)
    private val im = DoubleArray(FingerprintParams.FFT_SIZE)

    // --- running spectral-whitening background (log domain) ---
    private val warmup = ArrayList<DoubleArray>(FingerprintParams.BACKGROUND_WARMUP_FRAMES) // logmag until background is live
    private var background: DoubleArray? = null

    // --- peak picking state ---
    private var prevRow: DoubleArray? = null
    private var curRow: DoubleArray? = null
    private var whitenedFrames = 0
    private val candidates = ArrayList<Int>()

    // --- target pairing state ---
    private class Anchor(val frame: Int, val bin: Int) { var emitted = 0 }
    private val anchors = ArrayDeque<Anchor>()

    var frameCount = 0
        private set

    fun feed(samples: FloatArray, count: Int = samples.size) {
        for (i in 0 until count) {
            frameBuffer[frameFill++] = samples[i]
            if (frameFill == FingerprintParams.FFT_SIZE) {
                onSpectrum(logSpectrum())
                // keep last hop (256 samples) for the next frame
                System.arraycopy(frameBuffer, FingerprintParams.HOP, frameBuffer, 0, FingerprintParams.HOP)
                // Frames overlap by half, so each new frame needs only 256 fresh samples.
                frameFill = FingerprintParams.HOP
            }
        }
    }

    /** Flush partial warm-up. Call once at end of stream. */
    fun finish() {
        // With fewer than 32 frames, the background is the mean of those present. The newest
        // whitened row never gets peaks because no row follows it.
        if (background == null && warmup.isNotEmpty()) flushWarmup()
    }

    private fun logSpectrum(): DoubleArray {
        for (i in 0 until FingerprintParams.FFT_SIZE) {
            re[i] = frameBuffer[i] * window[i]
            im[i] = 0.0
        }
        fft.transform(re, im)
        val half = FingerprintParams.BINS
        val out = DoubleArray(half)
        for (i in 0 until half) {
            val m = sqrt(re[i] * re[i] + im[i] * im[i])
            // The 1e-6 floor keeps ln finite on silent bins. Only bins 0..255 are kept, so the
            // Nyquist bin is dropped.
            out[i] = ln(m + 1e-6)
        }
        return out
    }

    private fun onSpectrum(logmag: DoubleArray) {
        frameCount++
        val bg = background
        if (bg == null) {
            warmup.add(logmag)
            if (warmup.size == FingerprintParams.BACKGROUND_WARMUP_FRAMES) flushWarmup()
            return
        }
        whiten(logmag)
    }

    private fun flushWarmup() {
        val bg = DoubleArray(FingerprintParams.BINS)
        for (row in warmup) for (i in bg.indices) bg[i] += row[i]
        for (i in bg.indices) bg[i] /= warmup.size
        background = bg
        // Warm-up rows are whitened in arrival order, so whitened frame numbers follow spectrum
        // order from 0.
        for (row in warmup) whiten(row)
        warmup.clear()
    }

    private fun whiten(logmag: DoubleArray) {
        val bg = background!!
        val decay = FingerprintParams.BACKGROUND_ALPHA
        val row = DoubleArray(FingerprintParams.BINS)
        for (i in 0 until FingerprintParams.BINS) {
            row[i] = logmag[i] - bg[i]
            bg[i] += decay * (logmag[i] - bg[i])
        }
        val frame = whitenedFrames++
        val prev = prevRow
        val cur = curRow
        if (prev != null && cur != null) {
            // peaks are picked in the middle row, one frame behind the newest
            pickPeaks(frame - 1, prev, cur, row)
        }
        prevRow = curRow
        curRow = row
    }

    private fun pickPeaks(frame: Int, prev: DoubleArray, cur: DoubleArray, next: DoubleArray) {
        val peaks = candidates
        peaks.clear()
        val n = cur.size
        val minBin = FingerprintParams.MIN_BIN
        val maxBin = n - 5
        val neighbour = FingerprintParams.PEAK_NEIGHBORHOOD
        binLoop@ for (i in minBin until maxBin) {
            val v = cur[i]
            // 0.6 in the log domain means about 1.82 times the background magnitude. Ties with the
            // next row or a neighbour bin still count as peaks.
            if (v <= FingerprintParams.PEAK_THRESHOLD || v <= prev[i] || v < next[i]) continue
            for (j in maxOf(0, i - neighbour)..minOf(n - 1, i + neighbour)) {
                if (cur[j] > v) continue@binLoop
            }
            peaks.add(i)
        }
        // Only the five strongest peaks become anchors and targets.
        peaks.sortByDescending { cur[it] }
        val chosen = peaks.take(FingerprintParams.PEAKS_PER_FRAME)
        pair(frame, chosen)
    }

    private fun pair(frame: Int, peaks: List<Int>) {
        for (anchor in anchors) {
            val dt = frame - anchor.frame
            if (dt !in FingerprintParams.TARGET_DT_MIN..FingerprintParams.TARGET_DT_MAX) continue
            for (p in peaks) {
                // The cap of 5 spans every frame of the anchor's life, so earlier targets win.
                if (anchor.emitted >= FingerprintParams.FANOUT) break
                if (abs(p - anchor.bin) <= 64) {
                    // The low 6 bits hold dt (1..50), and 8 bits each hold the target and anchor
                    // bins (0..255). Bin 10, target 20 and dt 3 give 163840 + 1280 + 3 = 165123.
                    val hash = (anchor.bin shl 14) or (p shl 6) or dt
                    sink(hash, anchor.frame)
                    anchor.emitted++
                }
            }
        }
        // expire old anchors and add new ones
        while (anchors.isNotEmpty() && frame - anchors.first().frame >= FingerprintParams.TARGET_DT_MAX) anchors.removeFirst()
        // Expiry runs after pairing, so dt 50 still pairs. New anchors enter after pairing, so
        // peaks in one frame never pair with each other.
        for (p in peaks) anchors.addLast(Anchor(frame, p))
    }
}
