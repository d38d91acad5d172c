package com.calnodor.app

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

@Suppress(
    "SpellCheckingInspection", "VariableNaming", "HardCodedStringLiteral", "ObjectLiteralToLambda",
    "OVERRIDE_BY_INLINE", "CanSealedSubClassBeObject",
)
class MainActivitySpecialViewModelsDefault2(
    private val activity: ComponentActivity,
) : Function0<ViewModelStore> {
  /**
   * Read on every call; ComponentActivity throws if not yet attached to its application.
   */
  override fun invoke(): ViewModelStore = activity.viewModelStore
}
