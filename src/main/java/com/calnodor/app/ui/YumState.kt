package com.calnodor.app.ui

import com.calnodor.app.cloud.Catalog

/**
 * UI states of "Yum" while listening for and identifying a catalogued title.
 */
sealed interface YumState {
    /**
     * Data objects compare by type and print readable names.
     */
    data object Listening : YumState
    data object NotFound : YumState
    /**
     * Unlike NotFound, a failure carries a message.
     */
    data class Failed(val message: String) : YumState

    /**
     * A catalogued title was identified: [match] is the catalog match, and [filmNowMs] is the
     * film position in milliseconds.
     */
    data class Found(
        val match: Catalog.Match,
        val filmNowMs: Long,
    ) : YumState
}
