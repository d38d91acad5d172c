/*
 * Supplies ViewModel creation extras, preferring those from the optional producer and falling back
 * to the activity's defaults.
 */
package com.calnodor.app

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ActivityExtrasProducer(
    private val extrasProducer: Function0<CreationExtras>?,
    private val activity: ComponentActivity,
) : Function0<CreationExtras> {
  override fun invoke(): CreationExtras {
    val extras: CreationExtras? = extrasProducer?.invoke()
    // Both a missing producer and a null result fall back to the activity's defaults.
    return if (extras != null) extras else activity.defaultViewModelCreationExtras
  }
}
