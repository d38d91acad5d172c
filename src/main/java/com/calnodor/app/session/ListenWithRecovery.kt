package com.calnodor.app.session

import android.content.Context

import com.calnodor.app.playback.TranslationPlayer

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

/**
 * Runs listen(). Cancellation is re-thrown; any other failure releases the
 * player and publishes an ERROR state.
 */
internal suspend fun listenWithRecovery(context: Context, titleId: String, player: TranslationPlayer) {
    try {
        CinemaSession.listen(context, titleId, player)
    } catch (e: CancellationException) {
        // Re-thrown so that cancelling the job is not shown as ERROR.
        throw e
    } catch (e: Exception) {
        // Releases the player held in CinemaSession, which may differ from the parameter.
        CinemaSession.player?.release()
        CinemaSession.player = null
        CinemaSession._state.update {
            it.copy(phase = Phase.ERROR, message = e.message ?: e.toString(), mood = Mood.WOW)
        }
    }
}
