package com.calnodor.app.cloud

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches one catalog version by id off the main thread and wraps it as a match at position 0 with
 * its tracks.
 */
internal suspend fun versionWithTracks(context: Context, versionId: Long): Catalog.Match =
    withContext(Dispatchers.IO) {
        val json = Catalog.request(context, "GET", "/v1/versions/$versionId", null, null)

        Catalog.Match(
            version = Catalog.version(json),
            positionMs = 0,
            positionSure = false,
            tracks = Catalog.tracks(json.optJSONArray("tracks")),
        )
    }
