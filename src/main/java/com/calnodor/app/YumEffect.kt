/*
 * Consumes the one-shot Yum flag set after a mic grant and switches to the Yum screen.
 */
package com.calnodor.app

import androidx.compose.runtime.MutableState

/** Opens the Yum screen once the mic grant has asked for it. */
internal fun MainActivity.yumEffect(screen: MutableState<Screen>) {
    if (yumRequested.value) {
        yumRequested.value = false
        screen.value = Screen.YUM
    }
}
