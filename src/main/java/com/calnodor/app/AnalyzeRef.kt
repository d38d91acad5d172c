/*
 * Exposes the view model's analyze as a plain () -> Unit function value.
 */
package com.calnodor.app

import com.calnodor.app.ui.AppViewModel

internal fun analyzeRef(viewModel: AppViewModel): () -> Unit = viewModel::analyze
