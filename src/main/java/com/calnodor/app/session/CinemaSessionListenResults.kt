package com.calnodor.app.session

import com.calnodor.app.audio.MicWindow
import com.calnodor.core.FingerprintIndex
import com.calnodor.core.HashList
import com.calnodor.core.Measurement
import com.calnodor.core.SyncTracker
import com.calnodor.core.WindowMatcher
import kotlin.math.roundToLong

/**
 * Each candidate rate scored against both fingerprints.
 *
 * The long-window match is used when it scores at least [LONG_WINDOW_MIN_SCORE];
 * otherwise the short-window match is used.
 */
internal fun CinemaSession.listenResults(
    candidates: List<Pair<Double, SyncTracker>>,
    index: FingerprintIndex,
    hashes: HashList,
    filmClockNow: Long?,
    window: MicWindow,
    longWindow: MicWindow?,
    longHashes: HashList?,
) =
    candidates.map { (rate, _) ->
        val located =
            WindowMatcher.locate(
                index,
                hashes,
                expectedFilmMs = filmClockNow?.let { it + (window.startClockMs * rate).roundToLong() },
                rate = rate,
            )

        // The long window is searched with no expected position, unlike the short one, which is
        // anchored only when filmClockNow is known.
        val far =
            if (longWindow != null && longHashes != null)
                WindowMatcher.locate(index, longHashes, expectedFilmMs = null, rate = rate)
            else null
        // A score exactly at LONG_WINDOW_MIN_SCORE passes. Each candidate's tracker is unused
        // here.
        // Pairs the Measurement with the match it was built from.
        if (
            longWindow != null &&
            far != null &&
            far.score >= LONG_WINDOW_MIN_SCORE
        ) {
            // Wall clock is scaled by rate, e.g. start 1000 ms at rate 1.5 gives 1500.
            Measurement(
                windowStartClockMs = (longWindow.startClockMs * rate).roundToLong(),
                filmPositionMs = far.positionMs,
                score = far.score,
                nearScore = far.nearScore,
                windowMs = LONG_WINDOW_MS.toLong(),
            ) to far
        } else {
            // No windowMs is given here, so Measurement's default applies.
            Measurement(
                windowStartClockMs = (window.startClockMs * rate).roundToLong(),
                filmPositionMs = located.positionMs,
                score = located.score,
                nearScore = located.nearScore,
            ) to located
        }
    }
