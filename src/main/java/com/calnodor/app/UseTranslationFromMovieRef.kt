/*
 * Exposes the view model's useTranslationFromMovie as a plain () -> Unit function value.
 */
package com.calnodor.app

import com.calnodor.app.ui.AppViewModel

internal fun useTranslationFromMovieRef(viewModel: AppViewModel): () -> Unit =
    viewModel::useTranslationFromMovie
