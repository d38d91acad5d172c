/*
 * Sends the fingerprint file as a multipart upload with the title, comma-joined source hashes,
 * optional year and label, ignores progress, then parses the version object from the response.
 */
package com.calnodor.app.cloud

import android.content.Context
import java.io.File

/** Uploads a source fingerprint as a catalog version (the matching base). */
suspend fun uploadVersion(
    context: Context,
    fingerprint: File,
    title: String,
    year: Int?,
    sourceHashes: List<String>,
    label: String,
): Catalog.Version {
    val fields = buildMap {
        put("title", title)
        put("source_hashes", sourceHashes.joinToString(","))
        // When year is null, no year field is sent at all.
        year?.let { put("year", it.toString()) }
        put("label", label)
    }
    return Catalog.version(
        Catalog.multipart(
            context, "/v1/versions", fields, "fingerprint", fingerprint,
            "application/octet-stream",
        ) {}.getJSONObject("version"),
    )
}
