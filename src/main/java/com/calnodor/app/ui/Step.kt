/*
 * Names the steps a screen can be in; only Working and Done carry data.
 */
package com.calnodor.app.ui

internal sealed interface Step {
    data object Checking : Step
    data object Form : Step
    data class Working(val text: String, val progress: Float?) : Step
    data object Existing : Step
    data class Done(val review: Boolean) : Step
}
