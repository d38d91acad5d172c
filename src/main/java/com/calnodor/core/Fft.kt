/*
 * Computes an unscaled complex transform in place on separate real and imaginary arrays of length
 * size. Inputs are first permuted by bit-reversed index, then butterflies combine blocks of
 * doubling length using precomputed twiddle tables. The tables store cos and sin of 2π·k/size for
 * k below size/2.
 */
package com.calnodor.core

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** In-place iterative radix-2 Cooley-Tukey FFT. Twiddle tables computed once per size. */
class Fft(private val size: Int) {
    private val cosTable = DoubleArray(size / 2) { cos(2 * PI * it / size) }
    private val sinTable = DoubleArray(size / 2) { sin(2 * PI * it / size) }

    init {
        require(size >= 2 && size and (size - 1) == 0) { "FFT size must be a power of two" }
    }

    /**
     * bits is log2(size). For size 8, index 1 (001) maps to 4 (100).
     */
    private val bitReversed = IntArray(size).also { rev ->
        val bits = Integer.numberOfTrailingZeros(size)
        for (i in 0 until size) rev[i] = Integer.reverse(i) ushr (32 - bits)
    }

    fun transform(re: DoubleArray, im: DoubleArray) {
        for (i in 0 until size) {
            val j = bitReversed[i]
            // Swapping only when j > i exchanges each pair once; a second swap would undo the
            // first.
            if (j > i) {
                re[i] = re[j].also { re[j] = re[i] }
                im[i] = im[j].also { im[j] = im[i] }
            }
        }
        var len = 2
        while (len <= size) {
            val half = len / 2
            // Stage len needs angles 2π·k/len, which is every (size/len)th table entry. For size
            // 512 and len 4, k takes the values 0 and 128.
            val tableStep = size / len
            var start = 0
            while (start < size) {
                var k = 0
                for (i in start until start + half) {
                    val wc = cosTable[k]
                    val ws = sinTable[k]
                    val j = i + half
                    // This multiplies by cos θ − i·sin θ, which gives a negative-exponent
                    // (forward) transform.
                    val tr = re[j] * wc + im[j] * ws
                    val ti = -re[j] * ws + im[j] * wc
                    re[j] = re[i] - tr
                    im[j] = im[i] - ti
                    re[i] += tr
                    im[i] += ti
                    k += tableStep
                }
                start += len
            }
            len *= 2
        }
    }
}
