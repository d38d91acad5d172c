package com.calnodor.app.media

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import com.calnodor.app.R
import java.io.File
import java.nio.ByteBuffer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Exports the selected audio track to a file. Only AAC tracks are
 * accepted; the track MIME is checked before any extraction starts.
 *
 * AAC samples are demuxed with [MediaExtractor] and re-muxed untouched
 * into an MPEG-4 container with [MediaMuxer]: no decode, no re-encode.
 * Any other codec is rejected with [Unsupported].
 */
object TrackExporter {

    class Unsupported(message: String) : Exception(message)

    /**
     * @param ordinal the 0-based index among the file's audio tracks.
     */
    suspend fun exportAac(
        context: Context,
        uri: Uri,
        ordinal: Int,
        dest: File,
        onProgress: (Float) -> Unit,
    ) = withContext(Dispatchers.IO) {
        val track = MediaInspector.audioTracks(context, uri).getOrNull(ordinal)
            ?: throw Unsupported(context.getString(R.string.err_no_audio_translation))
        if (track.mime != MediaFormat.MIMETYPE_AUDIO_AAC) {
            // Name the codec the track actually uses.
            throw Unsupported(
                context.getString(
                    R.string.upload_unsupported,
                    track.mime.removePrefix("audio/").uppercase(Locale.ROOT),
                ),
            )
        }

        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        try {
            extractor.setDataSource(context, uri, null)
            // extractorIndex is the container's track index, not the audio-only ordinal.
            extractor.selectTrack(track.extractorIndex)

            val format = extractor.getTrackFormat(track.extractorIndex)
            muxer = MediaMuxer(dest.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val outTrack = muxer.addTrack(format)
            muxer.start()

            val buffer = ByteBuffer.allocate(1 shl 20) // 1 MiB
            val bufferInfo = MediaCodec.BufferInfo()
            // Clamped to at least 1 ms so the progress division never divides by zero. 90_000 ms
            // becomes 90_000_000 µs, the same unit as sampleTime.
            val durationUs = (track.durationMs.coerceAtLeast(1)) * 1_000L

            while (true) {
                // Checked once per sample, so a cancelled export stops after at most one more
                // sample.
                coroutineContext.ensureActive()
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) break
                bufferInfo.set(
                    /* offset = */ 0,
                    /* size = */ size,
                    /* presentationTimeUs = */ extractor.sampleTime,
                    /* flags = */ if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0)
                        MediaCodec.BUFFER_FLAG_KEY_FRAME else 0,
                )
                muxer.writeSampleData(outTrack, buffer, bufferInfo)
                // Reports the fraction of the duration reached, clamped to 0..1. A sample at
                // 45_000_000 µs of 90_000_000 µs reports 0.5.
                onProgress((extractor.sampleTime.toFloat() / durationUs).coerceIn(0f, 1f))
                extractor.advance()
            }
            muxer.stop()
        } catch (e: Exception) {
            // Also runs on cancellation, since CancellationException is an Exception. The error is
            // rethrown after the partial file is removed.
            dest.delete() // don't leave a half-written file behind
            throw e
        } finally {
            // muxer is still null if setup failed before it was created. runCatching keeps a
            // release failure from skipping extractor.release().
            runCatching { muxer?.release() }
            extractor.release()
        }
    }
}
