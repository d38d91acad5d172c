package com.calnodor.core

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sign

/**
 * Turns a stream of listening rounds into playback decisions.
 */
class SyncTracker(private val config: SyncConfig = SyncConfig()) {

    private var lastFilmClock: Long? = null
    private var misses = 0
    /** Film clocks of recent rounds, null for rounds without a usable match. */
    private val recentClocks = ArrayDeque<Long?>()
    /** Near scores of recent rounds. */
    private val recentNear = ArrayDeque<Int>()

    fun onMeasurement(m: Measurement, playerFilmClockMs: Long?): SyncDecision {
        val floor = if (m.windowMs > 4000) config.longWindowMinScore else config.minScore

        // Film clock at the start of the window, if the match clears the floor.
        val resolved = m.filmPositionMs?.toLong()
            ?.takeIf { m.score >= floor }
            ?.let { it - m.windowStartClockMs }

        // Recorded before the miss check, so every round, this one included, counts toward the
        // near-score test below.
        remember(recentNear, m.nearScore)

        if (resolved == null) {
            // Cleared so the next match cannot agree with one from before the miss.
            lastFilmClock = null
            remember(recentClocks, null)
            misses++
            return SyncDecision.NoMatch(misses)
        }

        misses = 0

        // Agrees with the previous round's match.
        val agrees = lastFilmClock?.let { abs(it - resolved) <= config.agreementMs } ?: false
        lastFilmClock = resolved
        remember(recentClocks, resolved)

        // No player position yet: lock on only once two rounds agree.
        if (playerFilmClockMs == null) {
            // Drift is reported as 0 because there is no player position to measure from.
            return if (agrees) SyncDecision.Seek(resolved, 0, true, false)
                   else SyncDecision.Unconfirmed(resolved)
        }

        val drift = resolved - playerFilmClockMs
        val absDrift = abs(drift)
        val confident = agrees || m.score >= config.trustScore

        if (confident && absDrift <= config.toleranceMs) return SyncDecision.InSync(drift)
        if (confident && absDrift <= config.maxNudgeMs) return nudge(drift)

        // A large jump needs several recent rounds in agreement, and no recent round whose
        // near score comes close to this match.
        val anyRecentNear = recentNear.any { it >= max(config.trustScore, m.score / 2) }

        // Counts this round too, since it was remembered above, so with the defaults only two
        // earlier rounds must agree.
        val convergent = recentClocks.count { clock ->
            clock != null && abs(clock - resolved) <= config.agreementMs
        }
        if (convergent >= config.farJumpConfirmations && !anyRecentNear) {
            val versionJump = absDrift >= config.versionJumpMs
            return SyncDecision.Seek(resolved, drift, false, versionJump)
        }

        return SyncDecision.Unconfirmed(resolved)
    }

    fun reset() {
        lastFilmClock = null
        misses = 0
        recentClocks.clear()
        recentNear.clear()
    }

    /**
     * Keeps only the latest farJumpLookback entries, dropping the oldest.
     */
    private fun <T> remember(list: ArrayDeque<T>, value: T) {
        list.addLast(value)
        while (list.size > config.farJumpLookback) list.removeFirst()
    }

    private fun nudge(drift: Long): SyncDecision.Nudge {
        val magnitude = abs(drift)
        // With the defaults, 300 ms of drift gives 0.1, clamped to 0.05, so speed 1.05 for 6000
        // ms; 90 ms gives speed 1.03 for 3000 ms.
        val rate = (magnitude / 3_000.0).coerceIn(config.minNudgeRate, config.maxNudgeRate)
        val speed = 1.0 + drift.sign * rate
        val durationMs = Math.round(magnitude / rate)
        return SyncDecision.Nudge(drift, speed, durationMs)
    }
}
