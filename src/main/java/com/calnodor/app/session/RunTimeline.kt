/*
 * Defines the shared log tag and forwards a player to the session's timeline ticking.
 */
package com.calnodor.app.session

import com.calnodor.app.playback.TranslationPlayer

internal const val TAG = "CalnoDorSync"

internal suspend fun runTimeline(player: TranslationPlayer) {
    CinemaSession.tickTimeline(player)
}
