package com.calnodor.app.session

import com.calnodor.app.audio.MicWindow
import com.calnodor.core.HashList
import com.calnodor.core.WindowMatcher

/**
 * The whole pcm array is fingerprinted at the window's own sample rate.
 */
internal fun CinemaSession.listenHashes(window: MicWindow): HashList =
    WindowMatcher.fingerprintPcm16(window.pcm, window.pcm.size, window.sampleRate)
