/*
 * Callback that forwards a Long delta to the session's headphone-latency nudge.
 */
package com.calnodor.app

import com.calnodor.app.session.CinemaSession

internal class NudgeHeadphoneLatencyAction(
    private val session: CinemaSession,
) : Function1<Long, Unit> {
  override fun invoke(delta: Long) {
    session.nudgeHeadphoneLatency(delta)
  }
}
