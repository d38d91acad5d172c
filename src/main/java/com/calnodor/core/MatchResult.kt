package com.calnodor.core

/** Result of matching a query fingerprint against a reference track. */
data class MatchResult(
    val offsetFrames: Double,
    val score: Int,
    val runnerUp: Int,
) {
    /** 32 ms per frame (256-sample hop at 8 kHz). */
    val positionMs: Long get() = Math.round(offsetFrames * FingerprintParams.FRAME_MS)
}
