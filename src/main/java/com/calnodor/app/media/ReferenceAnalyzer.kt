/*
 * Splits a film's duration into time ranges, then decodes one range of one audio track into
 * hashes. Each call of analyzePiece owns its own extractor, decoder, Downsampler and
 * PieceFingerprinter. Its loop alternates between filling decoder input from the extractor and
 * draining decoded output. The fingerprinter is created on the first non-empty output, so its
 * position comes from the decoder's real timestamp rather than the seek target. Codec and
 * extractor are released in finally on every path, cancellation included.
 */
package com.calnodor.app.media

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import com.calnodor.app.R
import com.calnodor.core.Downsampler
import com.calnodor.core.FingerprintParams
import com.calnodor.core.HashList
import com.calnodor.core.PieceFingerprinter
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min

/**
 * Builds film fingerprints from local files via MediaCodec.
 *
 * Each piece is decoded independently of the others — a fresh extractor/decoder/pipeline —
 * so pieces can be analyzed in parallel across [workers].
 *
 * Decoded frames flow through Downsampler (decoder-rate → 8 kHz mono) into
 * PieceFingerprinter, which fingerprints and applies piece-edge trimming.
 */
object ReferenceAnalyzer {

    /**
     * Output wait in microseconds (10 ms); it is used only when a cycle made no progress, so an
     * idle decoder is polled without spinning.
     */
    private const val TIMEOUT_US = 10_000L
    private const val MIN_PIECE_MS = 30_000L
    private const val MAX_PIECE_MS = 120_000L

    class Piece(val number: Int, val startMs: Long, val endMs: Long, val last: Boolean)

    fun pieces(durationMs: Long, workers: Int): List<Piece> {
        /**
         * Aims for three pieces per worker. A 7_200_000 ms film with 3 workers gives 800_000 ms,
         * clamped to 120_000. A 60_000 ms clip gives 6_666 ms, raised to 30_000.
         */
        val targetMs = (durationMs / (workers * 3)).coerceIn(MIN_PIECE_MS, MAX_PIECE_MS)
        /**
         * Ceiling division: 7_200_000 ms at 120_000 gives 60 pieces. A zero duration still yields
         * one piece, running from 0 to 0.
         */
        val count = max(1, ((durationMs + targetMs - 1) / targetMs).toInt())
        /**
         * The last piece is cut at durationMs: 100_000 ms at 30_000 gives ends of 30_000, 60_000,
         * 90_000 and 100_000, and only the fourth is flagged last.
         */
        return List(count) { i ->
            Piece(i, i * targetMs, min(durationMs, (i + 1) * targetMs), i == count - 1)
        }
    }

    /** Parallel factor: available cores minus one, clamped to 1..4. */
    fun workers(): Int = (Runtime.getRuntime().availableProcessors() - 1).coerceIn(1, 4)

    /**
     * Analyze one piece with its own extractor/decoder/pipeline. Returns frame-aligned
     * hashes; throws [UnsupportedTrackException] (user-facing message) when the audio
     * can't be read, and [CancellationException] when [isActive] flips false (checked
     * between buffer cycles).
     */
    fun analyzePiece(
        context: Context,
        uri: Uri,
        track: AudioTrackInfo,
        piece: Piece,
        isActive: () -> Boolean
    ): HashList {
        // Clamped at 0 so the first piece starts from the file start. The lead-in and lead-out
        // margins decode audio on both sides of the piece bounds.
        val seekMs = max(0L, piece.startMs - PieceFingerprinter.LEAD_IN_MS)    // preroll before the piece start
        val seekUs = seekMs * 1000
        val stopUs = (piece.endMs + PieceFingerprinter.LEAD_OUT_MS) * 1000     // decode slightly past the piece end
        val startFrame = PieceFingerprinter.frameAt(piece.startMs)
        // Int.MAX_VALUE as the end frame means no end frame limits the last piece.
        val endFrame = if (piece.last) Int.MAX_VALUE else PieceFingerprinter.frameAt(piece.endMs)

        // Filled in by the decode loop; a sampleRate of 0 marks that no output format has been
        // read yet.
        var fingerprinter: PieceFingerprinter? = null
        var downsampler: Downsampler? = null
        var sampleRate = 0
        var channels = 1
        var isFloat = false
        var shortBuf = ShortArray(0)
        var floatBuf = FloatArray(0)

        fun configure(format: MediaFormat) {
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            isFloat = format.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                format.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
            if (sampleRate < FingerprintParams.SAMPLE_RATE) {
                throw UnsupportedTrackException(
                    context.getString(R.string.err_low_rate, sampleRate)
                )
            }
        }

        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(context, uri, null)
            extractor.selectTrack(track.extractorIndex)
            // SEEK_TO_PREVIOUS_SYNC lands at or before seekUs, so decoding can begin earlier than
            // the lead-in.
            if (seekUs > 0) extractor.seekTo(seekUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

            val format = extractor.getTrackFormat(track.extractorIndex)
            try {
                codec = MediaCodec.createDecoderByType(track.mime).apply {
                    configure(format, null, null, 0)
                    start()
                }
            } catch (e: Exception) {
                // Any failure while creating or configuring the decoder becomes a user-facing
                // message naming the codec; audio/vnd.dts shows as VND.DTS here, not DTS as in the
                // track label.
                throw UnsupportedTrackException(
                    context.getString(
                        R.string.err_cant_read_track,
                        track.mime.removePrefix("audio/").uppercase(Locale.ROOT)
                    )
                )
            }

            val bufferInfo = MediaCodec.BufferInfo()
            var sawInputEos = false
            var sawOutputEos = false
            while (!sawOutputEos) {
                // Checked once per fill-and-drain cycle, so cancelling takes effect after at most
                // one more pass.
                if (!isActive()) throw CancellationException("Analysis cancelled")
                var progressed = false

                // Feed input until the decoder has no free buffer
                while (!sawInputEos) {
                    val inIndex = codec.dequeueInputBuffer(0)
                    if (inIndex < 0) break
                    progressed = true
                    val inputBuffer = codec.getInputBuffer(inIndex)!!
                    val size = extractor.readSampleData(inputBuffer, 0)
                    // End of stream is signalled at the file's end, or once the sample just read
                    // lies past stopUs. That sample is dropped and the buffer is queued empty.
                    if (size < 0 || extractor.sampleTime > stopUs) {
                        codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        sawInputEos = true
                    } else {
                        // sampleTime is read before advance(), so the buffer carries this sample's
                        // own timestamp.
                        codec.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }

                while (true) {
                    // Waits only when this cycle neither queued input nor released output.
                    val outIndex = codec.dequeueOutputBuffer(bufferInfo, if (progressed) 0 else TIMEOUT_US)
                    when {
                        outIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> break
                        outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ->
                            configure(codec.outputFormat)
                        outIndex >= 0 -> {
                            // Covers decoders that deliver data without a prior format-changed
                            // event, so sampleRate and channels are set before they are used.
                            if (sampleRate == 0) configure(codec.outputFormat)
                            if (bufferInfo.size > 0) {
                                if (fingerprinter == null) {
                                    // The first decoded timestamp, as an 8 kHz sample position:
                                    // 30_000_000 µs gives 240_000. This value, not seekMs, anchors
                                    // the fingerprinter.
                                    val pts8k = Math.round(
                                        bufferInfo.presentationTimeUs * 8000.0 / 1_000_000
                                    )
                                    // The Downsampler pushes its output straight into this
                                    // fingerprinter, so the two are built together exactly once.
                                    fingerprinter = PieceFingerprinter(pts8k, startFrame, endFrame).also { fp ->
                                        downsampler = Downsampler(sampleRate) { s, n -> fp.feed(s, n) }
                                    }
                                }
                                // Native byte order, plus a window of offset to offset+size, makes
                                // the typed view cover exactly this buffer's valid PCM.
                                val out = codec.getOutputBuffer(outIndex)!!
                                    .order(ByteOrder.nativeOrder())
                                out.position(bufferInfo.offset)
                                out.limit(bufferInfo.offset + bufferInfo.size)
                                if (isFloat) {
                                    val fb = out.asFloatBuffer()
                                    val n = fb.remaining()
                                    // The scratch arrays only grow and are reused across buffers.
                                    // n counts interleaved values across all channels, and
                                    // channels is passed along with them.
                                    if (floatBuf.size < n) floatBuf = FloatArray(n)
                                    fb.get(floatBuf, 0, n)
                                    downsampler!!.feedPcmFloat(floatBuf, n, channels)
                                } else {
                                    val sb = out.asShortBuffer()
                                    val n = sb.remaining()
                                    if (shortBuf.size < n) shortBuf = ShortArray(n)
                                    sb.get(shortBuf, 0, n)
                                    downsampler!!.feedPcm16(shortBuf, n, channels)
                                }
                            }
                            // The buffer is handed back even when it is empty. End of stream may
                            // arrive on an empty buffer, so the flag is checked after the release.
                            codec.releaseOutputBuffer(outIndex, false)
                            progressed = true
                            if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                                sawOutputEos = true
                                break
                            }
                        }
                    }
                }
            }
            fingerprinter?.finish()
            // When no non-empty output ever arrived, a new HashList(1) is returned instead of
            // null.
            return fingerprinter?.hashes ?: HashList(1)
        } finally {
            codec?.let {
                try {
                    it.stop()     // may throw if state is broken (error path)
                } catch (ignored: IllegalStateException) {
                    // state is broken anyway; release() below collects the resources
                }
            }
            // release() still runs when stop() threw. The extractor is released on every path,
            // including when codec creation failed and codec is null.
            codec?.release()
            extractor.release()
        }
    }
}
