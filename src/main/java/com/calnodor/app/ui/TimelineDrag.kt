package com.calnodor.app.ui

/**
 * A drag in progress on the timeline: the current value on a lane and the
 * range it belongs to.
 */
internal data class TimelineDrag(
    val valueMs: Long,
    val level: Int,
    val maxLevel: Int,
    val fromMs: Long,
    val toMs: Long
)
