package com.calnodor.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.calnodor.app.R
import com.calnodor.app.cloud.Catalog
import java.util.concurrent.CancellationException

/**
 * Deletes a track on the server and marks it as gone; a failure is shown as a toast.
 */
internal suspend fun deleteTrack(context: Context, track: Catalog.Track,
        gone: SnapshotStateList<Long>) {
    try {
        Catalog.deleteTrack(context, track.id)
        // Marked gone only after the server call returns; a failed delete leaves the track listed.
        gone.add(track.id)
    } catch (e: CancellationException) {
        // Cancellation is control flow, not a failure.
        throw e
    } catch (e: Exception) {
        // A null message becomes an empty string here, so the toast may carry no detail.
        Toast.makeText(context, context.getString(R.string.yum_failed,
            e.message ?: ""), Toast.LENGTH_LONG).show()
    }
}
