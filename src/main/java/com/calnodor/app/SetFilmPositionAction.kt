package com.calnodor.app

import com.calnodor.app.session.CinemaSession

@Suppress(
    "SpellCheckingInspection", "VariableNaming", "HardCodedStringLiteral", "ObjectLiteralToLambda",
    "OVERRIDE_BY_INLINE", "CanSealedSubClassBeObject",
)
internal class SetFilmPositionAction(
    private val session: CinemaSession,
) : Function1<Long, Unit> {
  /**
   * Position reaches the session exactly as given; no clamping or conversion here.
   */
  override fun invoke(position: Long) {
    session.setFilmPosition(position)
  }
}
