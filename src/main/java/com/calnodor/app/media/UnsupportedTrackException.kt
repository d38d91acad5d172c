package com.calnodor.app.media

import java.io.IOException

/** Thrown when an audio track is missing or can't be played. */
class UnsupportedTrackException(message: String) : IOException(message)
