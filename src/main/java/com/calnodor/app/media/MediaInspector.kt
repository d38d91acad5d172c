/*
 * Lists a local file's audio tracks and works out a display name for it, using the platform
 * MediaExtractor and the ContentResolver. audioTracks opens its own extractor on each call and
 * releases it in finally, so no native state is kept between calls. The extractor index it records
 * for each track is the value ReferenceAnalyzer later passes to selectTrack.
 */
package com.calnodor.app.media

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.provider.OpenableColumns
import com.calnodor.app.R

/** Reads local audio files with the platform MediaExtractor. */
object MediaInspector {

    fun audioTracks(context: Context, uri: Uri): List<AudioTrackInfo> {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(context, uri, null)
            val result = mutableListOf<AudioTrackInfo>()
            // Tracks whose MIME type is missing or not "audio/" are skipped, so ordinal counts
            // audio tracks only. For example, tracks video, audio, audio give ordinals 0 and 1
            // with extractorIndex 1 and 2.
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                if (!mime.startsWith("audio/")) continue
                result += AudioTrackInfo(
                    ordinal = result.size,
                    extractorIndex = i,
                    mime = mime,
                    language =
                        if (format.containsKey(MediaFormat.KEY_LANGUAGE)) {
                            format.getString(MediaFormat.KEY_LANGUAGE)
                        } else {
                            null
                        },
                    channels = format.getIntOr(MediaFormat.KEY_CHANNEL_COUNT, 0),
                    sampleRate = format.getIntOr(MediaFormat.KEY_SAMPLE_RATE, 0),
                    durationMs =
                        if (format.containsKey(MediaFormat.KEY_DURATION)) {
                            // KEY_DURATION is in microseconds, and the integer division truncates,
                            // so 5_400_000_999 µs becomes 5_400_000 ms.
                            format.getLong(MediaFormat.KEY_DURATION) / 1000
                        } else {
                            0
                        }
                )
            }
            return result
        } finally {
            extractor.release()
        }
    }

    /** The file's display name without extension, or a localized default. */
    fun displayName(context: Context, uri: Uri): String {
        context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null, null, null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                // Only the text before the last dot is kept, so "film.part1.mkv" gives
                // "film.part1", and a name with no dot is returned whole.
                return cursor.getString(0).substringBeforeLast('.')
            }
        }
        // Reached when the query returns null or no row; the last path segment is used as it
        // stands, extension included.
        return uri.lastPathSegment ?: context.getString(R.string.film_default)
    }

    private fun MediaFormat.getIntOr(key: String, default: Int): Int =
        if (containsKey(key)) getInteger(key) else default
}
