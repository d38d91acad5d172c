/*
 * Copies the file at the URI's path onto audio, overwriting any existing file, and returns the
 * copy; a null path throws.
 */
package com.calnodor.app.ui

import android.net.Uri
import java.io.File

internal suspend fun copyAudioFile(uri: Uri, audio: File): File =
    File(uri.path!!).copyTo(audio, overwrite = true)
