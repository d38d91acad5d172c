/*
 * Loads the title's fingerprint index by title id from the context's Library; the result may be
 * null.
 */
package com.calnodor.app.ui

import android.content.Context
import com.calnodor.app.data.Library
import com.calnodor.app.data.Title
import com.calnodor.core.FingerprintIndex

internal suspend fun loadFingerprintIndex(context: Context, title: Title): FingerprintIndex? =
    Library.get(context).loadIndex(title.id)
