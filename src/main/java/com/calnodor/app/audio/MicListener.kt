package com.calnodor.app.audio

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import com.calnodor.app.R
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Streams overlapping PCM windows for recognition. Reads continuously at [sampleRate] and, once
 * [windowMs] of audio has accumulated, emits the latest audio (at most [maxWindowMs] of it) every
 * [stepMs].
 */
class MicListener(
    private val context: Context,
    private val sampleRate: Int = 16_000,
    private val windowMs: Int = 4_000,
    private val stepMs: Int = 2_000,
    private val maxWindowMs: Int = 12_000
) {

    fun windows(): Flow<MicWindow> = flow {
        // At 16 kHz with the defaults, window is 64,000, maxLen 192,000, step 32,000 and chunk
        // 1,600 samples.
        val window = sampleRate * windowMs / 1000                 // samples needed before the first emit
        val maxLen = sampleRate * maxWindowMs / 1000              // ring capacity and longest emitted window
        val step = sampleRate * stepMs / 1000
        val chunk = sampleRate / 10                               // 100 ms reads
        val minBuf = AudioRecord.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        // The buffer size is in bytes: chunk * 8 = 12,800 bytes, which is 400 ms of 16-bit mono,
        // unless the platform minimum is larger.
        val record = AudioRecord(
            pickSource(), sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            max(minBuf, chunk * 8)
        )
        // Released here because the finally below only covers a record that passes this check.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            throw IllegalStateException(context.getString(R.string.err_mic_init))
        }

        val ring = ShortArray(maxLen)
        val tmp = ShortArray(chunk)
        var written = 0L        // monotonically increasing sample count
        var lastEmitted = 0L

        try {
            record.startRecording()
            while (true) {
                currentCoroutineContext().ensureActive()
                val n = record.read(tmp, 0, tmp.size)
                // Taken right after the chunk arrives, so it marks the time of the newest sample.
                val clockMs = monotonicMs()
                if (n < 0) throw IllegalStateException(context.getString(R.string.err_mic_died, n))
                for (i in 0 until n) ring[((written + i) % maxLen).toInt()] = tmp[i]
                written += n
                if (written >= window && written - lastEmitted >= step) {
                    // Until the ring fills, the window holds everything recorded since the start.
                    val len = minOf(written, maxLen.toLong()).toInt()
                    val out = ShortArray(len)
                    for (i in 0 until len) out[i] = ring[((written - len + i) % maxLen).toInt()]
                    // Start is now minus the window's duration. For example, 192,000 samples puts
                    // it 12,000 ms back.
                    emit(MicWindow(out, sampleRate, clockMs - len * 1000L / sampleRate))
                    lastEmitted = written
                }
            }
        } finally {
            // stop() can throw if recording never started. Swallowing that keeps release()
            // reachable.
            try {
                record.stop()
            } catch (_: IllegalStateException) {
            }
            record.release()
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Replays a 16-bit PCM WAV file through the same window/step scheme as the live recorder,
     * paced to real time on the monotonic clock from the start of the replay.
     */
    fun windowsFromWav(path: String): Flow<MicWindow> = flow {
        val bytes = File(path).readBytes()
        val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // Skip the 12-byte RIFF/WAVE header. Chunks follow, each a 4-byte id plus a little-endian
        // size.
        var pos = 12
        var pcm: ShortArray? = null
        var srate = 0
        while (pos + 8 <= bytes.size && pcm == null) {
            val id = String(bytes, pos, 4, Charsets.US_ASCII)
            val size = bb.getInt(pos + 4)
            if (id == "fmt ") srate = bb.getInt(pos + 12)
            if (id == "data") {
                val o = pos + 8
                // Truncated to the bytes actually present, at two bytes per sample.
                pcm = ShortArray(minOf(size, bytes.size - o) / 2) { bb.getShort(o + it * 2) }
            }
            // An odd-sized chunk carries one pad byte.
            pos += 8 + size + (size and 1)
        }
        val src = pcm ?: throw IllegalStateException("Not a WAV: $path")

        // Window sizes follow the file's own sample rate.
        val window = windowMs * srate / 1000
        val maxLen = maxWindowMs * srate / 1000
        val step = stepMs * srate / 1000
        val start = monotonicMs()

        var end = window
        // A file shorter than one window emits nothing.
        while (end <= src.size) {
            // Wait until the window's last sample would have been heard live.
            val dueMs = start + end * 1000L / srate
            delay((dueMs - monotonicMs()).coerceAtLeast(0L))
            val from = max(0, end - maxLen)
            emit(MicWindow(src.copyOfRange(from, end), srate, dueMs - (end - from) * 1000L / srate))
            end += step
        }
    }.flowOn(Dispatchers.IO)

    private fun pickSource(): Int {
        val am = context.getSystemService(AudioManager::class.java)
        val unprocessed =
            am?.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED) == "true"
        return if (unprocessed) MediaRecorder.AudioSource.UNPROCESSED
        else MediaRecorder.AudioSource.VOICE_RECOGNITION
    }
}

/** Monotonic clock in ms — the timebase for [MicWindow.startClockMs]. */
fun monotonicMs(): Long = System.nanoTime() / 1_000_000

/** Tail of [ms] ending at "now". */
fun MicWindow.tail(ms: Int): MicWindow {
    // For example, a 12,000 ms window at 16 kHz with ms = 4,000 keeps 64,000 samples and moves the
    // start 8,000 ms later.
    val keep = minOf(pcm.size, sampleRate * ms / 1000)
    if (keep == pcm.size) return this
    return MicWindow(
        pcm.copyOfRange(pcm.size - keep, pcm.size),
        sampleRate,
        startClockMs + (pcm.size - keep) * 1000L / sampleRate
    )
}
