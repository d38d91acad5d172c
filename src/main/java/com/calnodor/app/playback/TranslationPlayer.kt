/*
 * Plays one audio track of a media file through a single ExoPlayer that the class owns until
 * release is called. prepare disables text and video, loads the URI, suspends in awaitReady until
 * the player is READY or fails, then hands off to selectAudio. selectAudio picks the track by its
 * position among the audio groups only and pins it with a track-selection override. The other
 * methods pass straight through to the player.
 */
package com.calnodor.app.playback

import android.content.Context
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import com.calnodor.app.R
import com.calnodor.app.media.UnsupportedTrackException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Audio-only playback of a translation track, wrapping Media3's [ExoPlayer].
 *
 * Video and text track types are disabled, so only the selected audio
 * track of the source file is decoded.
 */
class TranslationPlayer(private val context: Context) {

    /**
     * Audio focus is handled by the player itself, and the local wake mode keeps the CPU awake
     * while it plays.
     */
    private val player: ExoPlayer = ExoPlayer.Builder(context)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(),
            /* handleAudioFocus = */ true,
        )
        .setWakeMode(C.WAKE_MODE_LOCAL)
        .build()

    val positionMs: Long get() = player.currentPosition
    val isPlaying: Boolean get() = player.isPlaying

    /**
     * Prepare playback on the given audio-track ordinal (0-based among
     * the player's audio groups).
     * Suspends until the player reports `READY` or errors.
     */
    suspend fun prepare(uri: Uri, audioOrdinal: Int) {
        // This is set before the item is prepared, so no text or video track is chosen.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
            .build()
        player.setMediaItem(MediaItem.fromUri(uri))
        player.prepare()
        // selectAudio reads currentTracks, which stay empty until the tracks are known, so it must
        // run after READY or the ordinal lookup fails.
        awaitReady()
        selectAudio(audioOrdinal)
    }

    /**
     * Switch which audio track is decoding, without restarting the item.
     */
    fun selectAudio(audioOrdinal: Int) {
        // For groups [video, audio, text, audio], ordinal 1 selects the second audio group.
        val audioGroups = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        // The message shows a 1-based number, so ordinal 2 is reported as 3.
        val group = audioGroups.getOrNull(audioOrdinal)
            ?: throw UnsupportedTrackException(
                context.getString(R.string.err_no_translation_track, audioOrdinal + 1),
            )
        if (!group.isSupported) {
            throw UnsupportedTrackException(
                context.getString(
                    R.string.err_cant_play_track,
                    group.getTrackFormat(0).sampleMimeType ?: "?",
                ),
            )
        }
        // This replaces any earlier audio override, so switching tracks does not stack overrides,
        // and it always plays track 0 of the group.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, 0))
            .build()
    }

    fun play() = player.play()
    fun pause() = player.pause()
    /**
     * Unmuting sets the volume to 1, not to any earlier level.
     */
    fun setMuted(muted: Boolean) { player.volume = if (muted) 0f else 1f }
    /**
     * A negative position is clamped to 0.
     */
    fun seekTo(positionMs: Long) = player.seekTo(positionMs.coerceAtLeast(0))

    /** Playback speed; pitch defaults to normal. */
    fun setSpeed(speed: Float, pitch: Float = 1f) {
        player.playbackParameters = PlaybackParameters(speed, pitch)
    }

    fun release() = player.release()

    private suspend fun awaitReady() {
        // The listener only fires on a state change, so a player that is already READY would
        // suspend forever without this check.
        if (player.playbackState == Player.STATE_READY) return
        suspendCancellableCoroutine<Unit> { cont ->
            val listener = object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    if (state == Player.STATE_READY && cont.isActive) {
                        player.removeListener(this)
                        cont.resume(Unit)
                    }
                }
                override fun onPlayerError(error: PlaybackException) {
                    if (cont.isActive) {
                        player.removeListener(this)
                        cont.resumeWithException(
                            UnsupportedTrackException(
                                context.getString(R.string.err_open_translation, error.errorCodeName),
                            ),
                        )
                    }
                }
            }
            player.addListener(listener)
            // Removing the listener on cancellation stops it from resuming a dead continuation
            // later.
            cont.invokeOnCancellation { player.removeListener(listener) }
        }
    }
}
