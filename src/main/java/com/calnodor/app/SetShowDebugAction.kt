package com.calnodor.app

import com.calnodor.app.session.CinemaSession

@Suppress(
    "SpellCheckingInspection", "VariableNaming", "HardCodedStringLiteral", "ObjectLiteralToLambda",
    "OVERRIDE_BY_INLINE", "CanSealedSubClassBeObject",
)
internal class SetShowDebugAction(
    private val session: CinemaSession,
) : Function1<Boolean, Unit> {
  /**
   * Flag is forwarded as given, so both true and false reach the session.
   */
  override fun invoke(show: Boolean) {
    session.setShowDebug(show)
  }
}
