package com.calnodor.app.session

import com.calnodor.app.audio.MicWindow
import com.calnodor.core.HashList
import com.calnodor.core.WindowMatcher

/**
 * Same fingerprinting as hashesOf; only the window passed in differs.
 */
internal fun MicWindow.longHashesOf(): HashList =
    WindowMatcher.fingerprintPcm16(pcm, pcm.size, sampleRate)
