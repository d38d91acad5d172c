/*
 * Exposes the view model's delete as a plain (Title) -> Unit function value.
 */
package com.calnodor.app

import com.calnodor.app.data.Title
import com.calnodor.app.ui.AppViewModel

internal fun deleteRef(viewModel: AppViewModel): (Title) -> Unit = viewModel::delete
