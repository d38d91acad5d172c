/*
 * Holds one immutable snapshot of a film-sync session: the phase, the chosen title and audio
 * track, timing offsets, the latest drift reading and score, and the UI flags, with defaults that
 * describe an idle session.
 */
package com.calnodor.app.session

/**
 * As a data class, it is changed through copy(), and equality compares every field. The null
 * defaults stand for values not yet known. The trackOrdinal of 0 points at nothing while tracks is
 * empty.
 */
data class SessionState(
    val phase: Phase = Phase.IDLE,
    val titleId: String? = null,
    val titleName: String = "",
    val movieUri: String? = null,
    val manualOffsetMs: Long = 0L,
    val headphoneLatencyMs: Long = 0L,
    val lastDriftMs: Long? = null,
    val lastScore: Int = 0,
    val misses: Int = 0,
    val versionDiffers: Boolean = false,
    val message: String = "",
    // film clock position
    val filmPositionMs: Long = 0L,
    val durationMs: Long = 0L,
    val secondsSinceSync: Int? = null,
    // audio track choices + index of the selected one
    val tracks: List<String> = emptyList(),
    val trackOrdinal: Int = 0,
    // current sync-nudge step
    val syncStepMs: Long = 2000L,
    val showDebug: Boolean = false,
    val mood: Mood = Mood.LISTEN,
    val manualMode: Boolean = false,
    val muted: Boolean = false,
    val paused: Boolean = false,
)
