package com.calnodor.app.cloud

import android.content.Context
import org.json.JSONObject

/** Reports a comment to moderation, with a reason. */
suspend fun reportComment(context: Context, id: Long, reason: String) {
    // Building the body with JSONObject keeps quotes or newlines in the reason escaped.
    val body = JSONObject().put("reason", reason).toString().toByteArray()
    Catalog.request(context, "POST", "/v1/comments/$id/report",
        "application/json") { it.write(body) }
}
