package com.calnodor.app.ui

import android.net.Uri
import com.calnodor.app.media.AudioTrackInfo

/**
 * Form state for importing a movie and picking its reference and translation tracks.
 */
data class ImportState(
    val movieUri: Uri? = null,
    val movieTracks: List<AudioTrackInfo> = emptyList(),
    /** Index of the reference track in [movieTracks]. */
    val referenceOrdinal: Int = 0,

    /** Optional separate file carrying the translation audio. */
    val separateTranslationUri: Uri? = null,
    val separateTranslationTracks: List<AudioTrackInfo> = emptyList(),
    val translationOrdinal: Int = 0,

    val name: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    val done: Boolean = false
) {
    /** The tracks the translation can be picked from right now. */
    val translationTracks: List<AudioTrackInfo>
        get() = if (separateTranslationUri != null) separateTranslationTracks else movieTracks

    /** Whether the analysis can be started. */
    val canAnalyze: Boolean
        get() = movieUri != null && movieTracks.isNotEmpty()
            && translationTracks.isNotEmpty() && !busy
}
