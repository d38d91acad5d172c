/*
 * Callback that calls togglePause on the wrapped session.
 */
package com.calnodor.app

import com.calnodor.app.session.CinemaSession

internal class TogglePauseAction(
    private val session: CinemaSession,
) : Function0<Unit> {
  override fun invoke() {
    session.togglePause()
  }
}
