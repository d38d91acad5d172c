/*
 * Converts audio at inputRate to a lower outputRate. Each feed method reduces input to mono
 * doubles, and push runs each one through two identical low-pass sections and averages it into the
 * current output bin. Finished values are buffered in one reused array and handed to sink when it
 * fills or at the end of each feed call, so sink must copy the data before the next write.
 */
package com.calnodor.core

/**
 * Low-pass + boxcar-decimate converter to [outputRate] (8 kHz) from any input rate ≥ outputRate.
 *
 * The cascaded second-order Butterworth IIR lowpass (−24 dB/oct) attenuates everything above
 * 0.85·outputRate/2; the boxcar averager then averages all input samples falling in each
 * output bin.
 */
class Downsampler(
    private val inputRate: Int,
    private val outputRate: Int = FingerprintParams.SAMPLE_RATE,
    private val sink: (FloatArray, Int) -> Unit,
) {
    /**
     * The cutoff is 0.85 of the output Nyquist frequency, e.g. 3400 Hz for 8000 Hz, and the two
     * sections are cascaded.
     */
    private val lp1 = Biquad.lowPass(inputRate, outputRate * 0.85 / 2)
    private val lp2 = Biquad.lowPass(inputRate, outputRate * 0.85 / 2)

    /**
     * Counts every sample pushed across all feed calls, so bin boundaries stay aligned between
     * calls.
     */
    private var inputIndex = 0L
    private var binSum = 0.0
    private var binCount = 0
    private var currentBin = 0L

    private val out = FloatArray(2048)
    private var outLen = 0

    init {
        // With inputRate at least outputRate, every bin receives at least one sample, so binCount
        // is never zero when a bin is emitted.
        require(inputRate >= outputRate) { "Input rate $inputRate is below output rate $outputRate" }
    }

    fun feedMono(samples: FloatArray, count: Int = samples.size) {
        for (i in 0 until count) push(samples[i].toDouble())
        drain()
    }

    /**
     * Channels are averaged and scaled into roughly −1..1. A trailing partial frame that has fewer
     * than channels values is ignored.
     */
    fun feedPcm16(pcm: ShortArray, count: Int, channels: Int) {
        var i = 0
        while (i + channels <= count) {
            var sum = 0
            for (c in 0 until channels) sum += pcm[i + c]
            push(sum / (channels * 32768.0))
            i += channels
        }
        drain()
    }

    fun feedPcmFloat(pcm: FloatArray, count: Int, channels: Int) {
        var i = 0
        while (i + channels <= count) {
            var sum = 0.0
            for (c in 0 until channels) sum += pcm[i + c]
            push(sum / channels)
            i += channels
        }
        drain()
    }

    private fun push(x: Double) {
        val filtered = lp2.process(lp1.process(x))
        // Long arithmetic avoids overflow. From 48000 Hz to 8000 Hz, inputs 0–5 fall in bin 0 and
        // input 6 starts bin 1.
        val bin = inputIndex * outputRate / inputRate
        // A bin is emitted only when the next bin begins, so the last partial bin waits for more
        // input. The first sample lands in bin 0, which equals currentBin, so nothing empty is
        // emitted.
        if (bin != currentBin) {
            out[outLen++] = (binSum / binCount).toFloat()
            // Flushing at capacity keeps the next write inside the array.
            if (outLen == out.size) drain()
            currentBin = bin
            binSum = 0.0
            binCount = 0
        }
        binSum += filtered
        binCount += 1
        inputIndex += 1
    }

    private fun drain() {
        if (outLen > 0) {
            sink(out, outLen)
            outLen = 0
        }
    }
}
