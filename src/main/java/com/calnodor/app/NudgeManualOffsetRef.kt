package com.calnodor.app

import com.calnodor.app.session.CinemaSession

/** Method reference as a plain (Long) -> Unit. */
internal fun nudgeManualOffsetRef(session: CinemaSession): (Long) -> Unit =
    session::nudgeManualOffset
