/*
 * Reports one comment with the fixed reason "other" and, on success, shows the cat_reported string
 * through note. Other errors go to commentsDialogFailed, and cancellation is rethrown.
 */
package com.calnodor.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.calnodor.app.R
import com.calnodor.app.cloud.Catalog

import java.util.concurrent.CancellationException

class ReportCommentAction(
    private val context: Context,
    private val comment: Catalog.Comment,
    private val note: MutableState<String>,
    private val error: MutableState<String>
) {
    suspend fun run() {
        try {
            Catalog.reportComment(context, comment.id, "other")
            // note is set only after the report call returns without an exception.
            note.value = context.getString(R.string.cat_reported)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            commentsDialogFailed(context, error, e)
        }
    }
}
