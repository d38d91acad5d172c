package com.calnodor.core

import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

/** Test film sound: 16 kHz mono, a new chord of three random tones every 120 ms, the same for every call. */
internal fun filmPcm(seconds: Int, rate: Int = 16_000): ShortArray {
    val random = Random(7)
    val out = ShortArray(seconds * rate)
    val segment = rate * 120 / 1000
    var start = 0
    while (start < out.size) {
        val freqs = DoubleArray(3) { 200.0 + random.nextDouble() * 3300.0 }
        for (i in start until minOf(start + segment, out.size)) {
            val t = i.toDouble() / rate
            val v = freqs.sumOf { sin(2 * PI * it * t) } / 3
            out[i] = (v * 12_000 + random.nextInt(-300, 300)).toInt().toShort()
        }
        start += segment
    }
    return out
}

/** The film's fingerprint index, built as the indexer does: downsampled to 8 kHz, then fingerprinted. */
internal fun filmIndex(pcm: ShortArray, rate: Int = 16_000): FingerprintIndex {
    val hashes = HashList()
    val fingerprinter = Fingerprinter { hash, frame -> hashes.add(hash, frame) }
    Downsampler(rate) { buf, n -> fingerprinter.feed(buf, n) }.feedPcm16(pcm, pcm.size, 1)
    fingerprinter.finish()
    return FingerprintIndex.build(hashes, fingerprinter.frameCount)
}
