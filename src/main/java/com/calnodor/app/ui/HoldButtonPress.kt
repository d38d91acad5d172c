package com.calnodor.app.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Starts repeating ticks on press and stops them (then fires [release]) on lift. */
private suspend fun PressGestureScope.holdPress(
    scope: CoroutineScope,
    tick: State<(Int) -> Unit>,
    release: State<() -> Unit>,
) {
    val job = scope.launch { holdTicks(tick) }
    // Returns on lift or gesture cancel alike; ticks stop before release fires.
    tryAwaitRelease()
    job.cancel()
    release.value()
}
