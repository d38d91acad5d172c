package com.calnodor.app.session

import com.calnodor.app.audio.MicWindow
import com.calnodor.core.HashList
import com.calnodor.core.WindowMatcher

/**
 * Same fingerprinting as listenHashes; only the window passed in differs.
 */
internal fun CinemaSession.listenLongHashes(window: MicWindow): HashList =
    WindowMatcher.fingerprintPcm16(window.pcm, window.pcm.size, window.sampleRate)
