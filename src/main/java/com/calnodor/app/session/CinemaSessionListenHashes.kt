/*
 * Fingerprints a mic window's whole 16-bit PCM buffer at that window's own sample rate.
 */
package com.calnodor.app.session

import com.calnodor.app.audio.MicWindow
import com.calnodor.core.HashList
import com.calnodor.core.WindowMatcher

internal fun MicWindow.hashesOf(): HashList =
    WindowMatcher.fingerprintPcm16(pcm, pcm.size, sampleRate)
