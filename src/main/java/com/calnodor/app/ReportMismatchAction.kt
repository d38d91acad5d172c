/*
 * Callback that forwards a mismatch report to the wrapped session.
 */
package com.calnodor.app

import com.calnodor.app.session.CinemaSession

internal class ReportMismatchAction(
    private val session: CinemaSession,
) : Function0<Unit> {
  override fun invoke() {
    session.reportMismatch()
  }
}
