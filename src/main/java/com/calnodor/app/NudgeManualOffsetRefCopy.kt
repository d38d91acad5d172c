/*
 * Wraps the session's nudgeManualOffset as a plain (Long) -> Unit function value.
 */
package com.calnodor.app

import com.calnodor.app.session.CinemaSession

internal fun nudgeManualOffsetRefCopy(session: CinemaSession): (Long) -> Unit =
    session::nudgeManualOffset
