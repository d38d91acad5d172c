/*
 * Lists the labels of the audio tracks found at a title's translation URI, using the given
 * context.
 */
package com.calnodor.app.session

import android.content.Context
import android.net.Uri
import com.calnodor.app.data.Title
import com.calnodor.app.media.MediaInspector

internal fun readTrackLabels(app: Context?, title: Title): List<String> =
    MediaInspector.audioTracks(app!!, Uri.parse(title.translationUri)).map { it.label(app) }
