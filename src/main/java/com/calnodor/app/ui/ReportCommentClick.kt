/*
 * Serves as a () -> Unit click callback; each invoke launches a separate coroutine in the given
 * scope that runs ReportCommentAction for this comment.
 */
package com.calnodor.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.calnodor.app.cloud.Catalog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ReportCommentClick(
    private val scope: CoroutineScope,
    private val context: Context,
    private val comment: Catalog.Comment,
    private val note: MutableState<String>,
    private val error: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            ReportCommentAction(context, comment, note, error).run()
        }
    }
}
