/*
 * Callback that forwards a Long position to the session's setFilmPosition.
 */
package com.calnodor.app

import com.calnodor.app.session.CinemaSession

internal class SetFilmPositionAction(
    private val session: CinemaSession,
) : Function1<Long, Unit> {
  override fun invoke(position: Long) {
    session.setFilmPosition(position)
  }
}
