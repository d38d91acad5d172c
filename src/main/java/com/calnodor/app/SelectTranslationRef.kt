/*
 * Exposes the view model's selectTranslation as a plain (Int) -> Unit function value.
 */
package com.calnodor.app

import com.calnodor.app.ui.AppViewModel

internal fun selectTranslationRef(viewModel: AppViewModel): (Int) -> Unit =
    viewModel::selectTranslation
