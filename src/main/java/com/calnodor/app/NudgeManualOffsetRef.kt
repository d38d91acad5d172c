/*
 * Wraps the session's nudgeManualOffset as a plain (Long) -> Unit function value.
 */
package com.calnodor.app

import com.calnodor.app.session.CinemaSession

/** Method reference as a plain (Long) -> Unit. */
internal fun nudgeManualOffsetRef(session: CinemaSession): (Long) -> Unit =
    session::nudgeManualOffset
