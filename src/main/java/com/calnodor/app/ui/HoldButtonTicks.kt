package com.calnodor.app.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Emits an immediate tick, then after a 400 ms pause a tick every 100 ms until cancelled (hold lifted). */
internal suspend fun CoroutineScope.holdTicks(tick: State<(Int) -> Unit>) {
    tick.value(0)
    // Count starts at 1 because index 0 went to the immediate tick.
    var count = 1
    delay(HOLD_START_MS)
    while (true) {
        tick.value(count++)
        delay(HOLD_REPEAT_MS)
    }
}
