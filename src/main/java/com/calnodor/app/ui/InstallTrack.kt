package com.calnodor.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calnodor.app.R
import com.calnodor.app.cloud.Catalog
import com.calnodor.app.data.Title
import java.util.concurrent.CancellationException

/**
 * Downloads the picked track of a version and starts the installed title.
 * Download progress goes to [progress], which is cleared when the install ends;
 * a failure is reported through [error].
 */
internal suspend fun installTrack(context: Context, version: Catalog.Version,
        track: Catalog.Track, onStart: (Title) -> Unit,
        progress: MutableState<Float?>, error: MutableState<String?>) {
    // A throw from onStart also lands in the generic catch and is shown as a download failure.
    try {
        val title = Catalog.install(context, version, track) { progress.value = it }
        progress.value = null
        onStart(title)
    } catch (e: CancellationException) {
        // A CancellationException is control flow, not a failure: rethrow it
        // before the generic catch below.
        throw e
    } catch (e: Exception) {
        // Clears the bar on failure too, so it never stays stuck at the last value.
        progress.value = null
        // Falls back to toString() when the exception has no message.
        error.value = context.getString(R.string.yum_download_failed,
            e.message ?: e.toString())
    }
}
