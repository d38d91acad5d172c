package com.calnodor.app

import androidx.compose.runtime.MutableState

/** Returns to the library screen. */
internal val libraryEffect: (MutableState<Screen>) -> Unit = { screen ->
    screen.value = Screen.LIBRARY
}
