/*
 * Returns the activity's ViewModelStore on each call, so the ViewModels it supplies are scoped to
 * that activity.
 */
package com.calnodor.app

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ActivityStoreProducer(
    private val activity: ComponentActivity,
) : Function0<ViewModelStore> {
  override fun invoke(): ViewModelStore = activity.viewModelStore
}
