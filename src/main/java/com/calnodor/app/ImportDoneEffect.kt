/*
 * When the import state reports done, resets it through the view model and switches the screen
 * back to the library.
 */
package com.calnodor.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calnodor.app.ui.ImportState

internal fun MainActivity.importDoneEffect(
    importUi: State<ImportState>,
    screen: MutableState<Screen>,
) {
    if (importUi.value.done) {
        viewModel.resetImport()
        screen.value = Screen.LIBRARY
    }
}
