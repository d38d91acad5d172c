/*
 * Lays out the activity content in a full-size surface with safe-drawing padding and overlays the
 * intro screen while a saveable flag is set. The flag starts true only if the session phase is
 * idle when it is first created. The intro's callback clears it, and the saved value outlives
 * configuration changes.
 */
package com.calnodor.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier

import com.calnodor.app.session.CinemaSession
import com.calnodor.app.session.Phase
import com.calnodor.app.ui.IntroScreen

@Composable
internal fun MainScreenContent(activity: MainActivity) {
  // The intro is only shown when no session is running yet.
  var showIntro: Boolean by rememberSaveable {
    mutableStateOf(CinemaSession.state.value.phase == Phase.IDLE)
  }
  Box(modifier = Modifier.fillMaxSize()) {
    Surface(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
      // The content object is built once per activity and then invoked on every composition.
      remember(activity) { MainActivityContent(activity) }()
    }
    // Drawn after the surface, so the intro covers the content.
    if (showIntro) {
      IntroScreen({ showIntro = false })
    }
  }
}
