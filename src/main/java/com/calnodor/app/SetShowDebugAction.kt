/*
 * Callback that passes the Boolean debug flag on to the wrapped session.
 */
package com.calnodor.app

import com.calnodor.app.session.CinemaSession

internal class SetShowDebugAction(
    private val session: CinemaSession,
) : Function1<Boolean, Unit> {
  override fun invoke(show: Boolean) {
    session.setShowDebug(show)
  }
}
