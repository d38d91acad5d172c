/*
 * Switches to the pack screen while a pack link is waiting and the session phase is IDLE; packLink
 * itself stays set, so each call repeats the switch.
 */
package com.calnodor.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calnodor.app.session.Phase
import com.calnodor.app.session.SessionState

/** Opens the pack screen for a pending link while no session runs. */
internal fun MainActivity.packLinkEffect(
    session: State<SessionState>,
    screen: MutableState<Screen>,
) {
    if (packLink.value != null && session.value.phase == Phase.IDLE) {
        screen.value = Screen.PACK
    }
}
