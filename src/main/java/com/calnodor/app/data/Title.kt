/*
 * Immutable value pairing a reference track from the movie source with a translation track; offset
 * defaults to zero, ready to true, hashes to empty.
 */
package com.calnodor.app.data

data class Title(
    val id: String,
    val name: String,
    val movieUri: String,
    val referenceTrack: Int,
    val referenceLabel: String,
    val translationUri: String,
    val translationTrack: Int,
    val translationLabel: String,
    val durationMs: Long,
    val manualOffsetMs: Long = 0,
    val ready: Boolean = true,
    val sourceHashes: List<String> = emptyList(),
    val catalogVersionId: Long? = null,
)
