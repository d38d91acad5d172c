package com.calnodor.app.audio

/** One mic window: int16 PCM, oldest -> newest ending at "now". [startClockMs] = start time on the
 *  monotonic clock (see [monotonicMs]). */
class MicWindow(val pcm: ShortArray, val sampleRate: Int, val startClockMs: Long)
