package com.calnodor.core

/** What to do with the phone's playback after one round of listening. */
sealed interface SyncDecision {
    /**
     * Small drift, worked off by changing the playback speed.
     *
     * @param driftMs  film clock minus player position
     * @param speed    playback rate to hold for [durationMs], then return to 1.0
     */
    data class Nudge(val driftMs: Long, val speed: Double, val durationMs: Long) : SyncDecision

    /** @param driftMs  Film clock minus player position at that moment. */
    data class Seek(
        val filmClockMs: Long,
        val driftMs: Long,
        /** True on the first lock, when there is no player position yet. */
        val initialLock: Boolean,
        /** The drift was at least [SyncConfig.versionJumpMs]. */
        val versionJump: Boolean,
    ) : SyncDecision

    /** A usable match that is not trusted enough to act on. Nothing is changed. */
    data class Unconfirmed(val filmClockMs: Long) : SyncDecision

    /**
     * No position was found or its score fell below the floor. consecutiveMisses is 1 on the first
     * such round, grows by one per miss and restarts after any usable match.
     */
    data class NoMatch(val consecutiveMisses: Int) : SyncDecision

    /** Within tolerance. Hold steady. */
    data class InSync(val driftMs: Long) : SyncDecision
}
