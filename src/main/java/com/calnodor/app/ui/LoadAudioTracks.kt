/*
 * Parses the title's translationUri into a Uri and asks MediaInspector for the audio tracks of
 * that media.
 */
package com.calnodor.app.ui

import android.content.Context
import android.net.Uri
import com.calnodor.app.data.Title
import com.calnodor.app.media.AudioTrackInfo
import com.calnodor.app.media.MediaInspector

internal suspend fun loadAudioTracks(context: Context, title: Title): List<AudioTrackInfo> =
    MediaInspector.audioTracks(context, Uri.parse(title.translationUri))
