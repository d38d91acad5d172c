package com.calnodor.app.session

import android.content.Context
import android.util.Log
import com.calnodor.app.R
import com.calnodor.app.audio.MicListener
import com.calnodor.app.audio.monotonicMs
import com.calnodor.app.data.Library
import com.calnodor.app.index.Indexer
import com.calnodor.app.media.Thumbnails
import com.calnodor.app.playback.TranslationPlayer
import com.calnodor.core.FingerprintIndex
import com.calnodor.core.SyncConfig
import com.calnodor.core.SyncDecision
import com.calnodor.core.SyncTracker
import com.calnodor.core.WindowMatcher
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.update

/** The single sync session, shared by the app screens and the notification. */
object CinemaSession {
    var debugHallWav: String? = null

    /**
     * Cancelling the previous mood job restarts the three-second JOY window on each lock or
     * version jump. Without a scope, no reset job is launched and JOY stays until another update
     * changes the mood.
     */
    private fun celebrate() {
        moodJob?.cancel()
        _state.update { it.copy(mood = Mood.JOY) }
        moodJob = scope?.launch {
            delay(3_000)
            _state.update { it.copy(mood = Mood.LISTEN) }
        }
    }

    // Resolves string resources through the application context; empty before init or start.
    internal fun str(@androidx.annotation.StringRes id: Int, vararg args: Any): String =
        appContext?.getString(id, *args).orEmpty()

    private const val TAG = "CalnoDorSync"
    internal val LONG_WINDOW_MIN_SCORE = SyncConfig().longWindowMinScore
    internal const val SHORT_WINDOW_MS = 4_000
    internal const val LONG_WINDOW_MS = 12_000

    internal const val SILENCE_DB = -73
    private const val MISSES_BEFORE_WARNING = 5
    internal val _state = MutableStateFlow(SessionState())
    val state: StateFlow<SessionState> = _state.asStateFlow()

    private var appContext: Context? = null
    internal var player: TranslationPlayer? = null
    internal var fullIndex: FingerprintIndex? = null
    private var partialPercent: Int? = null
    private var listenJob: Job? = null
    private var library: Library? = null
    private var scope: CoroutineScope? = null

    internal var tracker = SyncTracker()
    internal var lastProcessedMs = 0L
    internal var locked = false

    /** The last verdict was an unconfirmed candidate; a hand-set position or
     *  resuming auto sync clears it. */
    internal var candidatePending = false
    private var lastSyncAtMs: Long? = null
    private var awaitingSeekResult = false

    /** How far ahead of its target a seek aims, learned from the drift measured
     *  right after a seek. */
    private var seekLeadMs = 300L

    // Playback rate of the film, and one tracker per candidate rate while the rate is still unknown.
    internal var rate = 1.0
    internal var rateKnown = false
    internal var rateTrackers: List<Pair<Double, SyncTracker>> = emptyList()
    internal var lostStreak = 0
    internal var otherRateHits = 0

    private var nudgeJob: Job? = null
    private var moodJob: Job? = null

    fun init(context: Context) {
        appContext = context.applicationContext
        // The context is refreshed on every call. The library and idle state are set up only once.
        if (library != null) return
        library = Library.get(context.applicationContext)
        _state.value = idleState()
    }

    private fun idleState(): SessionState = library?.let {
        SessionState(
            syncStepMs = it.syncStepMs,
            showDebug = it.showDebug,
            headphoneLatencyMs = it.headphoneLatencyMs,
        )
    } ?: SessionState()

    fun setSyncStep(ms: Long) {
        library?.syncStepMs = ms
        _state.update { it.copy(syncStepMs = ms) }
    }

    /** The sync locked onto the wrong spot: pause the audio, drop the lock and
     *  restart the rate search so listening starts afresh. */
    fun reportMismatch() {
        val p = player ?: return
        // A mismatch can only be reported once playback or listening has begun.
        if (_state.value.phase != Phase.PLAYING && _state.value.phase != Phase.LISTENING) return
        cancelNudge(p)
        p.pause()

        // A wrong lock leaves nothing worth keeping: the next window must be able
        // to establish a new one with no memory of the rejected sequence.
        tracker.reset()
        locked = false
        restartRateSearch()

        _state.update {
            it.copy(
                phase = Phase.LISTENING,
                message = str(R.string.msg_paused),
                mood = Mood.SLEEPY,
                paused = false,
                manualMode = false,
            )
        }
    }

    fun setFilmPosition(filmMs: Long) {
        val p = player ?: return
        val s = _state.value
        if (s.phase != Phase.PLAYING && s.phase != Phase.LISTENING) return
        cancelNudge(p)
        // The hand's position supersedes the old lock — the tracker's memory of
        // where we were would otherwise average against it.
        tracker.reset()
        lastHandTarget = filmMs.coerceIn(0, s.durationMs.coerceAtLeast(0))
        lastHandTargetAt = monotonicMs()
        if (!rateKnown) {
            rateKnown = true
            // A hand-set position ends the rate search and keeps whichever rate is current.
            p.setSpeed(rate.toFloat(), rate.toFloat())
        }
        candidatePending = false
        // Same lead the sync path learns, but no drift readback here — the hand
        // set this position, nothing was measured.
        seekPlayer(p, filmMs.coerceIn(0, s.durationMs.coerceAtLeast(0)) +
            s.manualOffsetMs + s.headphoneLatencyMs)
        // The hand chose this position, so the next verdict's drift says nothing about seek delay
        // and must not teach the lead.
        awaitingSeekResult = false
        if (!_state.value.paused && !p.isPlaying) p.play()
        // From here the film moves on its own; the timeline tick advances the clock.
        locked = true
        lastSyncAtMs = null
        _state.update {
            it.copy(
                phase = Phase.PLAYING,
                filmPositionMs = filmMs,
                mood = Mood.LISTEN,
                manualMode = true,
                message = str(R.string.msg_position_set_by_hand),
            )
        }
    }

    fun togglePause() {
        val p = player ?: return
        val s = _state.value
        if (!s.paused) p.pause() else p.play()
        _state.update { it.copy(paused = !s.paused) }
    }

    /** The last position set by hand and when it was set. A seek does not land
     *  instantly, so relative seeks step from this target while it is fresh. */
    private var lastHandTarget: Long? = null
    private var lastHandTargetAt = 0L

    /** Relative seek for media controls. While an earlier hand target is under
     *  two seconds old, moves from that target (advanced by the elapsed time
     *  unless paused) instead of the displayed film position. */
    fun seekBy(deltaMs: Long) {
        val s = _state.value
        val now = monotonicMs()
        // Worked example: a target of 60 000 set 800 ms ago while playing, plus a delta of 10 000,
        // gives 70 800. The same case while paused gives 70 000.
        val base = lastHandTarget
            ?.takeIf { now - lastHandTargetAt < 2_000 }
            ?.let { it + if (s.paused) 0L else now - lastHandTargetAt }
            ?: s.filmPositionMs
        setFilmPosition((base + deltaMs).coerceIn(0, s.durationMs.coerceAtLeast(0)))
    }

    /** The notification's pause button: mutes while the sync runs on its own,
     *  otherwise toggles pause. */
    fun notificationPause() {
        val s = _state.value
        // In manual mode or while paused, the button pauses. During automatic sync it mutes
        // instead, so the sync keeps its timing.
        if (s.paused || s.manualMode) togglePause() else toggleMute()
    }

    /** Mute or unmute the translation audio; the sync keeps running either way. */
    fun toggleMute() {
        val p = player ?: return
        val muted = !_state.value.muted
        p.setMuted(muted)
        _state.update { it.copy(muted = muted) }
    }

    /** Leave hand control and trust the audio again: resume playback if paused
     *  and reset the tracker so the sync starts from fresh windows. */
    fun resumeAuto() {
        if (!_state.value.manualMode) return
        if (_state.value.paused) player?.play()
        tracker.reset()
        candidatePending = false
        _state.update { it.copy(paused = false, manualMode = false, message = str(R.string.msg_keep_mic)) }
    }

    fun setShowDebug(show: Boolean) {
        library?.showDebug = show
        _state.update { it.copy(showDebug = show) }
    }

    internal fun restartRateSearch() {
        rateKnown = false
        // Each candidate speed gets its own fresh tracker, so no candidate inherits history from
        // an earlier search.
        rateTrackers = WindowMatcher.SPEED_CANDIDATES.map { it to SyncTracker() }
        lostStreak = 0
        otherRateHits = 0
    }

    internal fun startListening(context: Context, titleId: String, p: TranslationPlayer) {
        listenJob?.cancel()
        listenJob = scope?.launch { listenWithRecovery(context, titleId, p) }
    }

    fun start(context: Context, titleId: String) {
        // This tears down any previous scope, player and jobs before the new title is loaded.
        stop()
        val app = context.applicationContext
        appContext = app
        val lib = Library.get(app).also { library = it }
        val title = lib.get(titleId)
        if (title == null) {
            // On this error path no scope is created, so nothing listens or plays.
            _state.value = SessionState(phase = Phase.ERROR, message = str(R.string.err_not_in_library), mood = Mood.WOW)
            return
        }

        tracker = SyncTracker()
        locked = false
        rate = 1.0
        rateKnown = false
        rateTrackers = WindowMatcher.SPEED_CANDIDATES.map { it to SyncTracker() }
        _state.value = idleState().copy(
            phase = Phase.PREPARING,
            titleId = title.id,
            titleName = title.name,
            movieUri = title.movieUri.ifBlank { null },
            manualOffsetMs = title.manualOffsetMs,
            message = str(R.string.msg_loading),
            durationMs = title.durationMs,
            trackOrdinal = title.translationTrack,
        )
        if (title.movieUri.isNotBlank()) Thumbnails.ensure(app, title.id, title.movieUri, title.durationMs)

        seekLeadMs = lib.seekLeadMs
        lastSyncAtMs = null
        awaitingSeekResult = false
        // SupervisorJob keeps one failing child, such as a nudge, from cancelling the loader or
        // listener. Main.immediate runs state updates on the main thread.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).also { s ->
            s.launch { startSession(title, app, lib) }
        }
    }

    fun stop() {
        // Cancelling the scope also ends the listen, nudge and mood jobs. Their references are
        // dropped afterwards.
        scope?.cancel()
        scope = null
        nudgeJob = null
        player?.release()
        player = null
        locked = false
        listenJob = null
        fullIndex = null
        partialPercent = null
        // The idle state keeps the persisted step, debug and latency settings.
        _state.value = idleState()
    }

    fun nudgeManualOffset(deltaMs: Long) {
        val s = _state.value
        val titleId = s.titleId ?: return
        // The manual offset has no bound. It is stored per title, unlike latency, which is global.
        val newOffset = s.manualOffsetMs + deltaMs
        library?.updateManualOffset(titleId, newOffset)
        _state.update { it.copy(manualOffsetMs = newOffset) }
        shiftPlayback(deltaMs)
    }

    fun nudgeHeadphoneLatency(deltaMs: Long) {
        // Latency stays within 0..1000, and playback shifts only by the part that applied.
        // Starting from 950, a nudge of +100 clamps to 1000 and shifts 50.
        val clamped = (_state.value.headphoneLatencyMs + deltaMs).coerceIn(0, 1000)
        val actualDelta = clamped - _state.value.headphoneLatencyMs
        library?.headphoneLatencyMs = clamped
        _state.update { it.copy(headphoneLatencyMs = clamped) }
        shiftPlayback(actualDelta)
    }

    fun switchTrack(ordinal: Int) {
        val p = player ?: return
        val s = _state.value
        val titleId = s.titleId ?: return
        try {
            p.selectAudio(ordinal)
        } catch (e: Exception) {
            _state.update { it.copy(message = e.message ?: str(R.string.err_track_switch)) }
            return
        }
        library?.get(titleId)?.let { title ->
            library?.put(title.copy(
                translationTrack = ordinal,
                translationLabel = s.tracks.getOrElse(ordinal) { "" },
            ))
        }
        _state.update { it.copy(
            trackOrdinal = ordinal,
            message = str(R.string.msg_track, s.tracks.getOrElse(ordinal) { "" }),
        ) }
    }

    /** Tick the timeline every 500 ms: the film position read from the player
     *  while locked, and the seconds since the last sync verdict. */
    internal suspend fun tickTimeline(p: TranslationPlayer) {
        while (true) {
            delay(500)
            val s = _state.value
            // This mirrors the seek target by removing both offsets. A player at 65 000 with
            // offset 200 and latency 150 shows 64 650. Until a lock, it shows 0.
            val filmPos = if (locked) {
                (p.positionMs - s.manualOffsetMs - s.headphoneLatencyMs)
                    .coerceAtLeast(0)
            } else 0L
            // Whole seconds, truncated. The value is null until the first verdict after start or
            // after a hand-set position.
            val agoSec = lastSyncAtMs?.let { ((monotonicMs() - it) / 1000).toInt() }
            _state.update { it.copy(filmPositionMs = filmPos, secondsSinceSync = agoSec) }
        }
    }

    /** Seek toward a target, aiming [seekLeadMs] past it to cover the seek's own
     *  delay. The next sync verdict measures where it landed. */
    private fun seekPlayer(p: TranslationPlayer, targetMs: Long) {
        p.seekTo(targetMs + seekLeadMs)
        awaitingSeekResult = true
    }

    /** Shared by manual offset and headphone latency: a change in either means
     *  "audio must start at a later point of the movie," so the playhead shifts
     *  by the same delta in the same direction. */
    private fun shiftPlayback(deltaMs: Long) {
        val p = player ?: return
        // Seeking only makes sense while locked. Before a lock, the next sync seek already adds
        // the new offsets.
        if (locked && deltaMs != 0L) seekPlayer(p, p.positionMs + deltaMs)
    }

    internal fun indexNow(titleId: String): FingerprintIndex? {
        // Lookup order: the cached full index, then the indexer's partial one, then a full load
        // once the library marks the title ready. Null drops the window.
        fullIndex?.let { return it }
        // Prefer the indexer's in-memory partial index while it is still being built.
        Indexer.latest(titleId)?.also {
            // partialPercent feeds the pre-lock NoMatch message. A fraction of 0.374 shows 37.
            partialPercent = ((Indexer.progress.value[titleId]?.fraction ?: 0f) * 100).toInt()
            return it
        }
        val lib = library ?: return null
        return lib.get(titleId)?.let {
            if (it.ready) {
                partialPercent = null
                lib.loadIndex(titleId).also { idx -> fullIndex = idx }
            } else null
        }
    }

    /** Capture, match, correct, until cancelled. The flow is conflated, so the
     *  collector always works on the newest window. */
    internal suspend fun listen(ctx: Context, titleId: String, p: TranslationPlayer) {
        // A debug WAV, when set, is replayed in place of the microphone.
        val mic = MicListener(ctx)
        (debugHallWav?.let { mic.windowsFromWav(it) } ?: mic.windows()).conflate()
            .collect(SessionWindowCollector(p, titleId))
    }

    internal fun handle(decision: SyncDecision, p: TranslationPlayer, score: Int) {
        // This is set before the branch so that every verdict, not just Unconfirmed, updates the
        // flag.
        candidatePending = decision is SyncDecision.Unconfirmed
        when (decision) {
            is SyncDecision.Seek -> {
                cancelNudge(p)
                val s = _state.value
                // filmClockMs plus the current monotonic time scaled by rate gives the film
                // position now, so time spent since the window was captured is covered. At rate
                // 0.96, ten seconds of monotonic time add 9 600 ms of film.
                seekPlayer(p, decision.filmClockMs +
                    (monotonicMs() * rate).roundToLong() +
                    s.manualOffsetMs + s.headphoneLatencyMs)
                lastSyncAtMs = monotonicMs()
                // Only the first lock starts playback. Later corrections keep the current play or
                // pause state.
                if (decision.initialLock) p.play()
                locked = true
                _state.update {
                    it.copy(
                        phase = Phase.PLAYING,
                        lastDriftMs = decision.driftMs,
                        lastScore = score,
                        misses = 0,
                        versionDiffers = it.versionDiffers || decision.versionJump,
                        message = when {
                            // Only a rate more than 1% from 1.0 is worth reporting. The percentage
                            // comes from 1/rate: rate 0.96 gives about 4, and so does rate 1.04.
                            decision.initialLock && kotlin.math.abs(rate - 1.0) > 0.01 ->
                                str(
                                    if (rate < 1.0) R.string.msg_locked_faster else R.string.msg_locked_slower,
                                    (kotlin.math.abs(1.0 / rate - 1.0) * 100).roundToInt(),
                                )
                            decision.initialLock -> str(R.string.msg_locked)
                            decision.versionJump -> str(R.string.msg_version_jump)
                            else -> str(R.string.msg_correction, formatMs(decision.driftMs))
                        },
                    )
                }
                if (decision.initialLock || decision.versionJump) celebrate()
            }
            is SyncDecision.Nudge -> {
                learnSeekLead(decision.driftMs)
                lastSyncAtMs = monotonicMs()
                cancelNudge(p)
                // Shift the speed around the film's rate until the nudge job restores it.
                p.setSpeed((rate * decision.speed).toFloat(), rate.toFloat())
                nudgeJob = scope?.launch { nudgeBack(decision, p) }
                _state.update {
                    it.copy(
                        lastDriftMs = decision.driftMs,
                        lastScore = score,
                        misses = 0,
                    )
                }
            }
            is SyncDecision.InSync -> {
                if (_state.value.mood == Mood.WOW) _state.update { it.copy(mood = Mood.LISTEN) }
                // In-sync verdicts measure drift too, so they also teach the seek lead.
                learnSeekLead(decision.driftMs)
                lastSyncAtMs = monotonicMs()
                cancelNudge(p)
                _state.update {
                    it.copy(
                        lastDriftMs = decision.driftMs,
                        lastScore = score,
                        misses = 0,
                    )
                }
            }
            is SyncDecision.Unconfirmed -> _state.update {
                it.copy(
                    lastScore = score,
                    misses = 0,
                    // Once locked, keep the current message; before that, say we are checking.
                    message = if (locked) it.message else str(R.string.msg_checking),
                )
            }
            is SyncDecision.NoMatch -> _state.update {
                it.copy(
                    lastScore = score,
                    misses = decision.consecutiveMisses,
                    // Before a lock, point at the mic (or the partial index); after one,
                    // warn only once misses pile up.
                    message = when {
                        !locked -> partialPercent?.let { pct -> str(R.string.msg_index_partial, pct) }
                            ?: str(R.string.msg_keep_mic)
                        // Misses warn only after five in a row, and never replace the message
                        // while the mood is WOW.
                        decision.consecutiveMisses >= MISSES_BEFORE_WARNING && it.mood != Mood.WOW -> str(R.string.msg_hard_to_hear)
                        else -> it.message
                    },
                )
            }
        }
    }

    /** Corrects the seek lead by the drift measured after a seek, clamped to 0..1500 ms. */
    private fun learnSeekLead(driftMs: Long) {
        // Only the first drift after a seek reflects the seek's own delay. Later drifts measure
        // ordinary sync, so they must not move the lead.
        if (!awaitingSeekResult) return
        awaitingSeekResult = false
        // Move the lead by three quarters of the measured drift.
        seekLeadMs = (seekLeadMs + driftMs * 3 / 4).coerceIn(0, 1_500)
        library?.seekLeadMs = seekLeadMs
        Log.i(TAG, "seek lead now $seekLeadMs ms (drift after seek $driftMs ms)")
    }

    private fun cancelNudge(p: TranslationPlayer) {
        // The speed is restored only when the nudge is cut short. A finished nudge job has already
        // put it back.
        if (nudgeJob?.isActive == true) {
            nudgeJob?.cancel()
            p.setSpeed(rate.toFloat(), rate.toFloat())
        }
        nudgeJob = null
    }

    internal fun rmsDb(pcm: ShortArray): Int {
        var sum = 0.0
        for (s in pcm) sum += s.toDouble() * s
        // The RMS is scaled to full scale. An empty window divides by 1 rather than 0.
        val rms = sqrt(sum / pcm.size.coerceAtLeast(1)) / 32768.0
        // The floor keeps log10 finite, so an all-zero or empty window reads −180 dB and is
        // skipped as silent. toInt truncates toward zero: a steady amplitude of 7 gives about
        // −73.4, which reads −73 and passes the −73 cut. An amplitude of 6 gives −74 and is
        // dropped.
        return (20 * Math.log10(rms.coerceAtLeast(1e-9))).toInt()
    }

    private fun formatMs(ms: Long): String {
        // Zero is shown as "+". A negative value uses the typographic minus, so −1240 reads as "−"
        // followed by 1.2 seconds.
        val sign = if (ms >= 0) "+" else "−"
        val sec = kotlin.math.abs(ms) / 1000.0
        return sign + str(R.string.seconds_value, String.format(Locale.getDefault(), "%.1f", sec))
    }
}
