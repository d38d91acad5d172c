/*
 * Acts as a () -> Unit click callback that starts a CommentDeleteAction for its comment.
 */
package com.calnodor.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.calnodor.app.cloud.Catalog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CommentDeleteClick(
    private val scope: CoroutineScope,
    private val context: Context,
    private val comment: Catalog.Comment,
    private val comments: MutableState<List<Catalog.Comment>?>,
    private val error: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Each invoke starts a separate coroutine in the caller's scope, so the click returns
        // without waiting for the server.
        scope.launch {
            CommentDeleteAction(context, comment, comments, error).run()
        }
    }
}
