package com.calnodor.app.cloud

import android.content.Context

/** Likes (or, with `like = false`, unlikes) a track; returns the new state and the server's like count. */
suspend fun likeTrack(context: Context, like: Boolean, trackId: Long): Pair<Boolean, Int> {
    val json = Catalog.request(
        context,
        if (like) "POST" else "DELETE",
        "/v1/tracks/$trackId/like",
        null,
        null,
    )
    // Runs only after the request returns, so if the request throws, the local liked flag is left
    // as it was.
    Catalog.Own.setLiked(context, trackId, like)
    return like to json.getInt("likes")
}
