/*
 * Takes microphone windows and keeps a translation player aligned with the audio being heard. Each
 * window is throttled, hashed on the default dispatcher and matched against the title's
 * fingerprint index under one or more playback-rate candidates, each paired with its own
 * SyncTracker. The collector reads and writes shared CinemaSession state: the lock flag, the
 * chosen rate and tracker, the miss counters and the state flow. The decision from the strongest
 * match is finally passed to CinemaSession.handle, together with the player and the best score.
 */
package com.calnodor.app.session

import android.util.Log
import com.calnodor.app.R
import com.calnodor.app.audio.MicWindow
import com.calnodor.app.audio.monotonicMs
import com.calnodor.app.audio.tail
import com.calnodor.app.playback.TranslationPlayer
import com.calnodor.core.HashList
import com.calnodor.core.SyncDecision
import com.calnodor.core.SyncTracker
import com.calnodor.core.WindowMatcher
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal class SessionWindowCollector(
    private val player: TranslationPlayer,
    private val titleId: String,
) : FlowCollector<MicWindow> {
    override suspend fun emit(window: MicWindow) {
        val nowMs = monotonicMs()
        // While locked with no candidate pending, windows that arrive too soon are dropped. For
        // example, with syncStepMs at 2000, a window less than 1800 ms after the last processed
        // one is skipped.
        if (CinemaSession.locked && !CinemaSession.candidatePending &&
            nowMs - CinemaSession.lastProcessedMs < CinemaSession._state.value.syncStepMs - 200
        ) {
            return
        }
        // Manual mode returns before the timestamp below is updated, so manual windows never count
        // toward the throttle.
        if (CinemaSession._state.value.manualMode) return
        CinemaSession.lastProcessedMs = nowMs
        val index = withContext(Dispatchers.Default) { CinemaSession.fingerprintIndexFor(titleId) }
        // A missing index only shows a wait message. The timestamp is already set, so the throttle
        // still applies to the next window.
        if (index == null) {
            CinemaSession._state.update { it.copy(message = CinemaSession.str(R.string.msg_index_wait)) }
            return
        }
        val probe = window.tail(CinemaSession.SHORT_WINDOW_MS)
        // The full window is only matched as a second probe while unlocked and at least 12 s long.
        val secondProbe = if (CinemaSession.locked || window.pcm.size < window.sampleRate * CinemaSession.LONG_WINDOW_MS / 1000) {
            null
        } else {
            window
        }
        // Silent probes are not hashed. They pass HashList(1) instead and get no long-window
        // hashes.
        val silent = CinemaSession.rmsDb(probe.pcm) < CinemaSession.SILENCE_DB
        val hashList = if (silent) HashList(1) else withContext(Dispatchers.Default) { probe.hashesOf() }
        val secondHashList = if (secondProbe == null || silent) {
            null
        } else {
            withContext(Dispatchers.Default) { secondProbe.longHashesOf() }
        }
        val state = CinemaSession._state.value
        val rate = CinemaSession.rate
        val windowClock = Math.round(probe.startClockMs * rate)
        // Only while locked, this relates the player position, net of manual offset and headphone
        // latency, to the current monotonic clock scaled by the rate.
        val refPlayer = if (CinemaSession.locked) {
            player.positionMs - state.manualOffsetMs - state.headphoneLatencyMs -
                Math.round(monotonicMs() * rate)
        } else {
            null
        }
        // Once locked or once the rate is known, only the current rate and tracker are tried.
        // Otherwise every rate candidate is tried.
        val trackers = if (CinemaSession.locked || CinemaSession.rateKnown) {
            listOf(rate to CinemaSession.tracker)
        } else {
            CinemaSession.rateTrackers
        }
        val evaluated = withContext(Dispatchers.Default) {
            // Only the first candidate receives the player reference and the second probe. The
            // other candidates are matched on the short probe alone.
            trackers.mapIndexed { i, candidate ->
                if (i == 0) {
                    CinemaSession.listenResults(listOf(candidate), index, hashList, refPlayer, probe, secondProbe, secondHashList).single()
                } else {
                    CinemaSession.listenResults(listOf(candidate), index, hashList, null, probe, null, null).single()
                }
            }
        }
        var best = evaluated[0].second
        var decision: SyncDecision = SyncDecision.NoMatch(0)
        var fastLock: Triple<Pair<Double, SyncTracker>, WindowMatcher.Located, SyncDecision>? = null
        for (ti in trackers.indices) {
            val (trackerRate, tracker) = trackers[ti]
            val (measured, located) = evaluated[ti]
            val trackerDecision = tracker.onMeasurement(measured, refPlayer)
            Log.d(
                TAG,
                "  rate=${"%.4f".format(trackerRate)} pos=${located.positionMs ?: -1L} " +
                    "score=${located.score} win=${measured.windowMs} " +
                    "clock=${measured.windowStartClockMs} -> $trackerDecision",
            )
            // The first tracker always sets the starting values. A later tracker replaces them
            // only with a strictly higher score.
            if (ti == 0 || located.score > best.score) {
                best = located
                decision = trackerDecision
            }
            // While unlocked, any initial-lock seek is a fast-lock candidate. The highest-scoring
            // one wins, even over a better non-seek match.
            if (!CinemaSession.locked && trackerDecision is SyncDecision.Seek &&
                trackerDecision.initialLock && (fastLock == null || located.score > fastLock.second.score)
            ) {
                fastLock = Triple(trackers[ti], located, trackerDecision)
            }
        }
        // A fast lock adopts the winning rate and tracker, and sets the player speed to match that
        // rate.
        if (fastLock != null) {
            best = fastLock.second
            decision = fastLock.third
            CinemaSession.rate = fastLock.first.first
            CinemaSession.rateKnown = true
            CinemaSession.tracker = fastLock.first.second
            player.setSpeed(CinemaSession.rate.toFloat(), CinemaSession.rate.toFloat())
        }

        if (CinemaSession.locked &&
            (decision is SyncDecision.Unconfirmed || decision is SyncDecision.NoMatch)
        ) {
            CinemaSession.lostStreak++
            if (CinemaSession.lostStreak >= 5) {
                // After repeated misses, check whether another speed matches clearly better.
                val others = WindowMatcher.SPEED_CANDIDATES.filter { abs(it - CinemaSession.rate) > 1e-6 }
                val otherScore = withContext(Dispatchers.Default) { CinemaSession.bestRateOf(others, index, hashList) }
                // Another speed counts as a hit only if it scores at least max(56, three times the
                // best score). A best score of 30 needs 90, while a best score of 10 needs 56. Any
                // failed check resets the count.
                CinemaSession.otherRateHits =
                    if (otherScore >= max(56, best.score * 3)) {
                        CinemaSession.otherRateHits + 1
                    } else {
                        0
                    }
                // Two hits in a row drop the lock and restart the speed search.
                if (CinemaSession.otherRateHits >= 2) {
                    CinemaSession.locked = false
                    CinemaSession.tracker.reset()
                    CinemaSession.restartRateSearch()
                    Log.i(TAG, "rate ${"%.4f".format(CinemaSession.rate)} lost, searching speed again")
                }
            }
        } else {
            // Any other outcome, including every window while unlocked, clears both miss counters.
            CinemaSession.lostStreak = 0
            CinemaSession.otherRateHits = 0
        }

        Log.i(
            TAG,
            "window rate=${"%.4f".format(CinemaSession.rate)} clock=$windowClock " +
                "pos=${best.positionMs ?: -1L} score=${best.score} near=${best.nearScore} " +
                "level=${CinemaSession.rmsDb(probe.pcm)}dB player=${player.positionMs} decision=$decision",
        )
        // The decision is passed on even when it is NoMatch, so handle sees every window that gets
        // this far.
        CinemaSession.handle(decision, player, best.score)
    }
}
