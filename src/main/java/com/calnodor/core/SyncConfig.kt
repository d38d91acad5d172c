package com.calnodor.core

/**
 * Thresholds for [SyncTracker].
 */
data class SyncConfig(
    /** Lowest score accepted from windows of up to 4 s. */
    val minScore: Int = 14,
    /** Two film clocks within this of each other agree. */
    val agreementMs: Long = 100,
    /** Drift within this counts as in sync. */
    val toleranceMs: Long = 60,
    /** The largest drift we will correct by briefly changing playback speed. */
    val maxNudgeMs: Long = 1_000,
    /** A score this high is acted on even with no agreeing previous match. */
    val trustScore: Int = 28,
    /** Speed adjustment used to work off small drift. */
    val minNudgeRate: Double = 0.02,
    val maxNudgeRate: Double = 0.05,
    /** A seek over at least this much drift is flagged as a version jump. */
    val versionJumpMs: Long = 5_000,
    /** How many recent matches must agree before we believe a large jump is real. */
    val farJumpConfirmations: Int = 3,
    /** How many recent rounds are kept for corroboration. */
    val farJumpLookback: Int = 5,
    /** Lowest score accepted from windows longer than 4 s. */
    val longWindowMinScore: Int = 48,
)
