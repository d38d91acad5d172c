/*
 * Suspend block that maps the session state onto a mutable screen state and does not use the
 * coroutine scope it receives.
 */
package com.calnodor.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.calnodor.app.session.Phase
import com.calnodor.app.session.SessionState

import kotlinx.coroutines.CoroutineScope

internal class SessionScreenEffect(
    private val session: State<SessionState>,
    private val screen: MutableState<Screen>,
) : suspend (CoroutineScope) -> Unit {
  // Keeps the shown screen in step with the session phase.
  override suspend fun invoke(scope: CoroutineScope) {
    if (session.value.phase != Phase.IDLE) {
      screen.value = Screen.SESSION
    } else if (screen.value == Screen.SESSION) {
      screen.value = Screen.LIBRARY
    }
  }
}
