package com.calnodor.app

import com.calnodor.app.session.CinemaSession

@Suppress(
    "SpellCheckingInspection", "VariableNaming", "HardCodedStringLiteral", "ObjectLiteralToLambda",
    "OVERRIDE_BY_INLINE", "CanSealedSubClassBeObject",
)
/**
 * Holds no state itself; each invocation forwards to togglePause.
 */
internal class TogglePauseAction(
    private val session: CinemaSession,
) : Function0<Unit> {
  override fun invoke() {
    session.togglePause()
  }
}
