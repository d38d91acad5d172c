package com.calnodor.app.media

import android.content.Context
import com.calnodor.app.R
import java.util.Locale

/** One audio track inside a local file, as reported by [MediaInspector]. */
data class AudioTrackInfo(
    val ordinal: Int,         // position among the file's audio tracks (0-based)
    val extractorIndex: Int,  // index of its MediaExtractor (for selectTrack)
    val mime: String,
    val language: String?,    // ISO-639 tag or null
    val channels: Int,
    val sampleRate: Int,
    val durationMs: Long
) {
    /**
     * Ordinal is shown 1-based. Language tags "und" and blank count as unknown.
     */
    fun label(context: Context): String {
        // Falls back to the raw tag when the locale has no display name for it
        val langName = language
            ?.takeIf { it.isNotBlank() && it != "und" }
            ?.let { tag ->
                Locale.forLanguageTag(tag).getDisplayLanguage(Locale.getDefault())
                    .takeIf { it.isNotBlank() } ?: tag
            }
            ?: context.getString(R.string.lang_unknown)
        // Known MIME types get short codec names. Any other "audio/x" shows as "X", upper-cased
        // with the root locale so the result doesn't depend on the device language.
        val codec = when (mime) {
            "audio/ac3" -> "AC3"
            "audio/eac3" -> "E-AC3"
            "audio/mp4a-latm" -> "AAC"
            "audio/vnd.dts" -> "DTS"
            "audio/mpeg" -> "MP3"
            else -> mime.removePrefix("audio/").uppercase(Locale.ROOT)
        }
        return context.getString(R.string.track_label, ordinal + 1, langName, codec, channels)
    }
}
