/*
 * Deletes one comment on the server, then drops it from the shared list; a failed call leaves the
 * list unchanged and passes the exception to commentsDialogFailed.
 */
package com.calnodor.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.calnodor.app.cloud.Catalog

import java.util.concurrent.CancellationException

class CommentDeleteAction(
    private val context: Context,
    private val comment: Catalog.Comment,
    private val comments: MutableState<List<Catalog.Comment>?>,
    private val error: MutableState<String>
) {
    suspend fun run() {
        try {
            Catalog.deleteComment(context, comment.id)
            // A null list stays null, and every entry with this id is removed.
            comments.value = comments.value?.filterNot { it.id == comment.id }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as an error.
            throw e
        } catch (e: Exception) {
            commentsDialogFailed(context, error, e)
        }
    }
}
