/*
 * Implements one second-order filter section whose two state values persist between process calls,
 * plus a factory that computes normalized low-pass coefficients.
 */
package com.calnodor.core

import kotlin.math.cos
import kotlin.math.sin

/** Second-order IIR section (transposed direct form II). */
class Biquad(private val b0: Double, private val b1: Double, private val b2: Double,
             private val a1: Double, private val a2: Double) {
    private var z1 = 0.0
    private var z2 = 0.0

    /**
     * The output depends only on the current input and z1, then z1 and z2 are updated from this
     * input and output, so samples must arrive in stream order.
     */
    fun process(x: Double): Double {
        val y = b0 * x + z1
        z1 = b1 * x - a1 * y + z2
        z2 = b2 * x - a2 * y
        return y
    }

    companion object {
        /** RBJ cookbook low-pass. */
        fun lowPass(sampleRate: Int, cutoffHz: Double, q: Double = 0.7071): Biquad {
            // Cutoff in radians per sample, e.g. 3400 Hz at 48000 Hz gives about 0.445.
            val w0 = 2 * Math.PI * cutoffHz / sampleRate
            val cosw = cos(w0)
            val alpha = sin(w0) / (2 * q)
            // Every coefficient is divided by a0 so process can treat the leading feedback
            // coefficient as 1.
            val a0 = 1 + alpha
            return Biquad(
                b0 = (1 - cosw) / 2 / a0,
                b1 = (1 - cosw) / a0,
                b2 = (1 - cosw) / 2 / a0,
                a1 = -2 * cosw / a0,
                a2 = (1 - alpha) / a0,
            )
        }
    }
}
