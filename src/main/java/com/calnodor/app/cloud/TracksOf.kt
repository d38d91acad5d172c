package com.calnodor.app.cloud

import android.content.Context

/** The tracks of one catalog version. */
suspend fun tracksOf(context: Context, versionId: Long): List<Catalog.Track> =
    Catalog.tracks(Catalog.request(context, "GET", "/v1/versions/$versionId", null, null).optJSONArray("tracks"))
