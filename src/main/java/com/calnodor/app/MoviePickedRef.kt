/*
 * Exposes the view model's onMoviePicked as a plain (Uri) -> Unit function value.
 */
package com.calnodor.app

import android.net.Uri
import com.calnodor.app.ui.AppViewModel

internal fun moviePickedRef(viewModel: AppViewModel): (Uri) -> Unit =
    viewModel::onMoviePicked
