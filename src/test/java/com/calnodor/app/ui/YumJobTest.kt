package com.calnodor.app.ui

import android.media.AudioRecord
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.calnodor.app.MainActivity
import com.calnodor.app.R
import com.calnodor.app.skipIntro
import com.calnodor.app.waitFor
import com.calnodor.core.filmPcm
import kotlin.random.Random
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

/** Job 9: the microphone hears an unknown sound (not found), then the film: it is found at about the heard position and its track starts. */
@RunWith(RobolectricTestRunner::class)
class YumJobTest : CatalogJobTest() {
    @Test fun unknownSoundIsNotFoundThenTheFilmIsFoundAndItsTrackStarts() {
        val (version, track) = uploadFilm(ctx, tmp)
        val film = filmPcm(FILM_SECONDS)
        // The first recording hears noise without end; the next one 12 s of the film from 1:00 on.
        val sources = mutableMapOf<AudioRecord, ShadowAudioRecord.AudioRecordSource>()
        ShadowAudioRecord.setSourceProvider { record ->
            sources.getOrPut(record) {
                if (sources.isEmpty()) heard { Random.nextInt(-8000, 8000).toShort() }
                else heard { film.getOrNull(60 * 16_000 + it) }
            }
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.skipIntro()
            rule.onNodeWithText(ctx.getString(R.string.yum_button)).performClick()
            rule.waitUntil(60_000) { rule.onAllNodes(hasText(ctx.getString(R.string.yum_not_found))).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText(ctx.getString(R.string.yum_again)).performClick()
            rule.waitFor("French dub")
            // Found at the end of the first 8 s sent or a little later: 1:08 and on.
            val found = rule.onNode(hasText(ctx.getString(R.string.yum_found_at, ""), substring = true))
                .fetchSemanticsNode().config[SemanticsProperties.Text].single().text
            val (min, sec) = found.substringAfterLast(' ').split(':').map { it.toInt() }
            assertTrue(found, min * 60 + sec in 68..80)
            rule.onNodeWithText("French dub").performClick()
            rule.waitForSession(ctx, "cloud-v${version.id}-t${track.id}")
        }
    }

    /** A microphone at four times real speed, sample by sample from [sample] until it gives null. */
    private fun heard(sample: (Int) -> Short?) = object : ShadowAudioRecord.AudioRecordSource {
        var at = 0

        override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
            Thread.sleep(size / 64L)
            var n = 0
            while (n < size) {
                data[offset + n] = sample(at) ?: break
                n++
                at++
            }
            return n
        }
    }
}
