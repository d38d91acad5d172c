package com.calnodor.app.ui

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.calnodor.app.cloud.Catalog
import java.util.concurrent.CancellationException

/**
 * Toggles the like on a track and stores the server's answer in [likes].
 * On failure the previous state ([liked], [count]) is put back.
 */
internal suspend fun likeTrack(likes: SnapshotStateMap<Long, Pair<Boolean, Int>>,
        track: Catalog.Track, context: Context, liked: Boolean, count: Int) {
    try {
        // Sends the opposite of liked and stores the server's (liked, count) pair; the liked flag
        // is kept on this phone too, as the server does not know who liked.
        likes[track.id] = Catalog.like(context, track.id, !liked)
            .also { Catalog.Own.setLiked(context, track.id, it.first) }
    } catch (e: CancellationException) {
        // Cancellation is control flow, not a failure.
        throw e
    } catch (e: Exception) {
        // Overwrites the entry with the state passed in.
        likes[track.id] = liked to count
    }
}
