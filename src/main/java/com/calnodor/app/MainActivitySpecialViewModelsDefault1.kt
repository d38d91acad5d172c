package com.calnodor.app

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

@Suppress(
    "SpellCheckingInspection", "VariableNaming", "HardCodedStringLiteral", "ObjectLiteralToLambda",
    "OVERRIDE_BY_INLINE", "CanSealedSubClassBeObject",
)
class MainActivitySpecialViewModelsDefault1(
    private val activity: ComponentActivity,
) : Function0<ViewModelProvider.Factory> {
  /**
   * Reads the activity's default factory on every call rather than capturing it once.
   */
  override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
