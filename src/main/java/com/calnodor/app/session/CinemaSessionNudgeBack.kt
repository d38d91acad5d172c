package com.calnodor.app.session

import com.calnodor.app.playback.TranslationPlayer
import com.calnodor.core.SyncDecision
import kotlinx.coroutines.delay

internal suspend fun CinemaSession.nudgeBack(decision: SyncDecision, player: TranslationPlayer) {
    when (decision) {
        is SyncDecision.Nudge -> {
            // Waits out the nudge before resetting both speeds; other decisions do nothing here.
            delay(decision.durationMs)
            // Re-read `rate` after the delay rather than capturing it beforehand.
            player.setSpeed(rate.toFloat(), rate.toFloat())
        }
        else -> {}
    }
}
