/*
 * Posts a new comment on a track, puts it at the top of the shared list and clears the text field.
 * Success and ordinary failure both reset busy, but cancellation is rethrown first and leaves busy
 * as it was.
 */
package com.calnodor.app.ui

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import com.calnodor.app.cloud.Catalog

import java.util.concurrent.CancellationException

class CommentsSaveAction(
    private val prefs: SharedPreferences,
    private val context: Context,
    private val track: Catalog.Track,
    private val name: MutableState<String>,
    private val text: MutableState<String>,
    private val comments: MutableState<List<Catalog.Comment>?>,
    private val error: MutableState<String>,
    private val busy: MutableState<Boolean>
) {
    suspend fun run() {
        try {
            // The name is stored before posting, so it is kept even if the post fails.
            prefs.edit().putString("comment_name", name.value.trim()).apply()
            val c = Catalog.addComment(
                context, track.id,
                name.value.trim(), text.value.trim()
            )
            // The new comment goes to the top of the list
            comments.value = listOf(c) + comments.value.orEmpty()
            // Only the text is cleared; the name stays filled in for the next comment.
            text.value = ""
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            commentsDialogFailed(context, error, e)
        }
        busy.value = false
    }
}
