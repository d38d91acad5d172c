package com.calnodor.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncRulesTest {
    private fun m(clock: Long, pos: Long?, score: Int, near: Int = 0, windowMs: Long = 4000) =
        Measurement(clock, pos, score, near, windowMs)

    private fun assertNudge(drift: Long, speed: Double, durationMs: Long, d: SyncDecision) {
        d as SyncDecision.Nudge
        assertEquals(drift, d.driftMs)
        assertEquals(speed, d.speed, 1e-9)
        assertEquals(durationMs, d.durationMs)
    }

    @Test fun locksOnlyWhenTwoRoundsAgreeAndCountsMisses() {
        val t = SyncTracker()
        assertEquals(SyncDecision.NoMatch(1), t.onMeasurement(m(1_000, 50_000, 13), null))
        // A long window needs the higher floor.
        assertEquals(SyncDecision.NoMatch(2), t.onMeasurement(m(1_000, 50_000, 40, windowMs = 12_000), null))
        assertEquals(SyncDecision.Unconfirmed(49_000), t.onMeasurement(m(1_000, 50_000, 30), null))
        // Two seconds later the film is two seconds on: the film clocks agree within 100 ms.
        assertEquals(SyncDecision.Seek(49_050, 0, true, false), t.onMeasurement(m(3_000, 52_050, 20), null))
        // A miss clears the agreement, so a lone match after it is unconfirmed again.
        assertEquals(SyncDecision.NoMatch(1), t.onMeasurement(m(5_000, null, 0), null))
        assertEquals(SyncDecision.Unconfirmed(49_000), t.onMeasurement(m(7_000, 56_000, 20), null))
    }

    @Test fun correctsDriftBySizeAndNeedsCorroborationForAJump() {
        val t = SyncTracker()
        t.onMeasurement(m(0, 49_000, 30), 49_000)
        assertEquals(SyncDecision.InSync(40), t.onMeasurement(m(2_000, 51_040, 30), 49_000))
        assertNudge(300, 1.05, 6_000, t.onMeasurement(m(4_000, 53_300, 30), 49_000))
        assertNudge(-90, 0.97, 3_000, t.onMeasurement(m(6_000, 54_910, 30), 49_000))
        // Ten seconds away: believed only once three recent rounds agree, then flagged as a version jump.
        assertEquals(SyncDecision.Unconfirmed(59_000), t.onMeasurement(m(8_000, 67_000, 30), 49_000))
        assertEquals(SyncDecision.Unconfirmed(59_000), t.onMeasurement(m(10_000, 69_000, 30), 49_000))
        assertEquals(SyncDecision.Seek(59_000, 10_000, false, true), t.onMeasurement(m(12_000, 71_000, 30), 49_000))
        // A recent round that still matched near the player's position vetoes the jump.
        t.reset()
        t.onMeasurement(m(0, 59_000, 30, near = 30), 49_000)
        t.onMeasurement(m(2_000, 61_000, 30), 49_000)
        assertEquals(SyncDecision.Unconfirmed(59_000), t.onMeasurement(m(4_000, 63_000, 30), 49_000))
    }

    @Test fun locatesAWindowOfTheFilmAndConfirmsNearTheExpectedPosition() {
        val film = filmPcm(60)
        val bytes = ByteArrayOutputStream().also { filmIndex(film).writeTo(it) }.toByteArray()
        val index = FingerprintIndex.readFrom(ByteArrayInputStream(bytes))
        // Four seconds heard from 20.0 s on.
        val window = film.copyOfRange(20 * 16_000, 24 * 16_000)
        val hashes = WindowMatcher.fingerprintPcm16(window, window.size, 16_000)
        val near = WindowMatcher.locate(index, hashes, expectedFilmMs = 20_500)
        assertTrue("${near.positionMs}", kotlin.math.abs(near.positionMs!! - 20_000) <= 40)
        assertTrue("${near.score}", near.score >= SyncConfig().trustScore)
        assertEquals(near.score, near.nearScore)
        assertTrue(WindowMatcher.locate(index, hashes, expectedFilmMs = 40_000).nearScore < SyncConfig().minScore)
        // Sound that is not in the film finds nothing worth acting on.
        val other = ShortArray(64_000) { (kotlin.math.sin(it * 0.3) * 9_000).toInt().toShort() }
        val miss = WindowMatcher.locate(index, WindowMatcher.fingerprintPcm16(other, other.size, 16_000))
        assertTrue(miss.positionMs == null || miss.score < SyncConfig().minScore)
        // An index of another version is refused.
        bytes[7] = 9
        assertThrows(IOException::class.java) { FingerprintIndex.readFrom(ByteArrayInputStream(bytes)) }
    }
}
