/*
 * Exposes the view model's setName as a plain (String) -> Unit function value.
 */
package com.calnodor.app

import com.calnodor.app.ui.AppViewModel

internal fun setNameRef(viewModel: AppViewModel): (String) -> Unit = viewModel::setName
