package com.calnodor.app.session

import android.content.Context
import android.net.Uri

import com.calnodor.app.R
import com.calnodor.app.data.Library
import com.calnodor.app.data.Title
import com.calnodor.app.playback.TranslationPlayer
import com.calnodor.core.FingerprintIndex

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Open a title: load its fingerprint index (only when the title is ready),
 * prepare the translation player, then start listening. Any failure releases
 * the player and publishes an ERROR state. */
internal suspend fun CoroutineScope.startSession(title: Title, app: Context?, lib: Library) {
    try {
        // Fingerprint index loads only for ready titles, on the IO dispatcher; otherwise null.
        val index: FingerprintIndex? =
            if (title.ready) withContext(Dispatchers.IO) { loadTitleIndex(lib, title) } else null
        // Assigned even when null, so an index from an earlier title never stays set.
        CinemaSession.fullIndex = index
        // A null context throws here; the catch below turns that into an ERROR state.
        val player = TranslationPlayer(app!!)
        // Stored before prepare() so that a later failure lets the catch release this player.
        CinemaSession.player = player
        player.prepare(Uri.parse(title.translationUri), title.translationTrack)
        val ourTracks = withContext(Dispatchers.IO) { readTrackLabels(app, title) }
        // Single atomic publish; all other fields keep their values.
        CinemaSession._state.update {
            it.copy(
                phase = Phase.LISTENING,
                message = CinemaSession.str(R.string.msg_keep_mic),
                tracks = ourTracks,
            )
        }
        // Runs in the caller's scope, alongside listening.
        launch { runTimeline(player) }
        CinemaSession.startListening(app, title.id, player)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        CinemaSession.player?.release()
        CinemaSession.player = null
        CinemaSession._state.update {
            it.copy(phase = Phase.ERROR, message = e.message ?: e.toString(), mood = Mood.WOW)
        }
    }
}
