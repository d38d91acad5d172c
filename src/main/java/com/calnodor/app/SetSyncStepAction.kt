/*
 * Callback that forwards a Long step to the session's setSyncStep.
 */
package com.calnodor.app

import com.calnodor.app.session.CinemaSession

internal class SetSyncStepAction(
    private val session: CinemaSession,
) : Function1<Long, Unit> {
  override fun invoke(step: Long) {
    session.setSyncStep(step)
  }
}
