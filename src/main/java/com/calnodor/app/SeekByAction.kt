/*
 * Callback that passes a Long offset to the session's seekBy.
 */
package com.calnodor.app

import com.calnodor.app.session.CinemaSession

internal class SeekByAction(
    private val session: CinemaSession,
) : Function1<Long, Unit> {
  override fun invoke(offset: Long) {
    session.seekBy(offset)
  }
}
