/*
 * Scores every rate in others by locating the hashes without an expected film position, and
 * returns the highest score.
 */
package com.calnodor.app.session

import com.calnodor.core.FingerprintIndex
import com.calnodor.core.HashList
import com.calnodor.core.WindowMatcher

/** Best match score over the other candidate rates. */
internal fun CinemaSession.bestRateOf(
    others: List<Double>,
    index: FingerprintIndex,
    hashes: HashList,
) =
    others
        .map { WindowMatcher.locate(index, hashes, expectedFilmMs = null, rate = it).score }
        .let {
            // others must be non-empty, because first() throws on an empty list.
            var best = it.first()
            for (score in it) if (best < score) best = score
            best
        }
