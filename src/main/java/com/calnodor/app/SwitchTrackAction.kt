/*
 * Callback that passes an Int track value to the session's switchTrack.
 */
package com.calnodor.app

import com.calnodor.app.session.CinemaSession

internal class SwitchTrackAction(
    private val session: CinemaSession,
) : Function1<Int, Unit> {
  override fun invoke(track: Int) {
    session.switchTrack(track)
  }
}
