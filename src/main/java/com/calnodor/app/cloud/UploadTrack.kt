/*
 * Sends the metadata fields and the m4a file as one multipart upload that reports progress through
 * onProgress, then stores the generated key under the returned track's id.
 */
package com.calnodor.app.cloud

import android.content.Context
import java.io.File

suspend fun uploadTrack(
    context: Context,
    meta: Catalog.TrackUpload,
    m4a: File,
    onProgress: (Float) -> Unit,
): Catalog.Track {
    // Delete key: sent with the upload and kept locally for the new track.
    val key = Catalog.Own.newKey()
    // Numbers and the source hash list are flattened to strings, and confirm is always sent as 1.
    val fields = mapOf(
        "version_id" to meta.versionId.toString(),
        "lang" to meta.lang,
        "kind" to meta.kind,
        "title" to meta.title,
        "author" to meta.author,
        "rights" to meta.rights,
        "rights_note" to meta.rightsNote,
        "license" to meta.license,
        "price_cents" to meta.priceCents.toString(),
        "currency" to meta.currency,
        "confirm" to "1",
        "source_hashes" to meta.sourceHashes.joinToString(","),
        "delete_key" to key,
    )
    val track = Catalog.track(
        Catalog.multipart(
            context, "/v1/tracks", fields, "audio", m4a, "audio/mp4", onProgress,
        ),
    )
    // Reached only if the upload and parse succeed, so a failed upload stores no key.
    Catalog.Own.keepTrack(context, track.id, key)
    return track
}
