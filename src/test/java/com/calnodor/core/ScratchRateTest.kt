package com.calnodor.core

import org.junit.Test

class ScratchRateTest {
    @Test fun rates() {
        val film = filmPcm(60)
        val index = filmIndex(film)
        for (startS in listOf(14, 16, 20)) {
            val window = film.copyOfRange(startS * 16_000, (startS + 4) * 16_000)
            val hashes = WindowMatcher.fingerprintPcm16(window, window.size, 16_000)
            for (r in WindowMatcher.SPEED_CANDIDATES) {
                val l = WindowMatcher.locate(index, hashes, rate = r)
                println("start=$startS rate=$r pos=${l.positionMs} score=${l.score} near=${l.nearScore} hashes=${hashes.size}")
            }
        }
    }
}
