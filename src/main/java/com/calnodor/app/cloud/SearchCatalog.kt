/*
 * Posts the trimmed query as JSON to the search endpoint and maps each entry of the returned
 * results array to a SearchResult.
 */
package com.calnodor.app.cloud

import android.content.Context
import org.json.JSONObject

/** Server-side search; each result is a version with its track and like counts. */
suspend fun searchCatalog(context: Context, query: String): List<Catalog.SearchResult> {
    val body = JSONObject().put("q", query.trim()).toString().toByteArray()
    val results = Catalog.request(context, "POST", "/v1/search",
        "application/json") { it.write(body) }.getJSONArray("results")
    return (0 until results.length()).map { i ->
        val entry = results.getJSONObject(i)
        // A missing version object throws, while missing tracks or likes counts become 0 through
        // optInt.
        Catalog.SearchResult(
            Catalog.version(entry.getJSONObject("version")),
            entry.optInt("tracks"), entry.optInt("likes"),
        )
    }
}
