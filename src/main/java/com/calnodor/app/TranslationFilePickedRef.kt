/*
 * Exposes onTranslationFilePicked from the view model as a plain (Uri) -> Unit value.
 */
package com.calnodor.app

import android.net.Uri
import com.calnodor.app.ui.AppViewModel

internal fun translationFilePickedRef(viewModel: AppViewModel): (Uri) -> Unit =
    viewModel::onTranslationFilePicked
