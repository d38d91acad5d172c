package com.calnodor.app.session

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/**
 * Clears the JOY mood back to LISTEN four seconds later.
 */
internal suspend fun CinemaSession.celebrate() {
    // Only JOY is cleared, so a mood set during the delay is kept.
    delay(4_000)
    _state.update { if (it.mood == Mood.JOY) it.copy(mood = Mood.LISTEN) else it }
}
