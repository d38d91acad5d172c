package com.calnodor.core

/** One position measurement window. */
data class Measurement(
    val windowStartClockMs: Long,
    val filmPositionMs: Long?,   // null = no position
    val score: Int,
    val nearScore: Int = 0,
    val windowMs: Long = 4000L,
)
