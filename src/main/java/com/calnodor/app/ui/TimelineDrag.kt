package com.calnodor.app.ui

/**
 * A drag in progress on the timeline: the current value on a lane and the
 * range it belongs to.
 */
internal data class TimelineDrag(
    val valueMs: Long,
    val windowStartMs: Long,
    val windowSpanMs: Long,
    val fraction: Float,
    val level: Int, // index into zoomSpans: 0 = whole movie
    val maxLevel: Int, // deepest reachable level (0 = no zoom)
)
