package com.calnodor.app.index

import android.app.Application
import android.media.MediaFormat
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.calnodor.app.R
import com.calnodor.app.freshSingletons
import com.calnodor.app.media.ReferenceAnalyzer
import com.calnodor.app.ui.AppViewModel
import com.calnodor.app.ui.ImportState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the import rests on: which tracks are chosen by default, and how a film is split into pieces. */
@RunWith(RobolectricTestRunner::class)
class ImportRulesTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    @Test fun choosesTheFirstTrackThatIsNotRussianAndAFileTakesItsFirst() {
        freshSingletons()
        val video = MediaFormat.createVideoFormat("video/avc", 320, 240) to ByteArray(16)
        val movie = media(ctx, "two.mkv", video, audio("ru", ShortArray(800)), audio("en", ShortArray(800)))
        val russian = media(ctx, "ru.mkv", audio("ru", ShortArray(800)), audio("ru-RU", ShortArray(800)))
        val dub = media(ctx, "dub.m4a", audio("de", ShortArray(800)))
        val vm = AppViewModel(ctx)
        fun settle(done: ImportState.() -> Boolean = { !busy }) {
            do { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) } while (!vm.importState.value.done())
        }

        vm.onMoviePicked(movie); settle()
        vm.importState.value.run {
            // The English track is the second audio track, the third of the file.
            assertEquals(listOf(1, 1, 2), listOf(referenceOrdinal, translationOrdinal, movieTracks[1].extractorIndex))
        }
        // Picking from the film's own tracks moves the reference with the translation.
        vm.selectTranslation(0)
        assertEquals(0 to 0, vm.importState.value.run { referenceOrdinal to translationOrdinal })
        vm.onTranslationFilePicked(dub); settle { separateTranslationUri != null }
        vm.selectTranslation(0)
        vm.importState.value.run { assertEquals(listOf(0, 0, "de"), listOf(referenceOrdinal, translationOrdinal, translationTracks.single().language)) }
        // Another film keeps the separate file and its track; the film's default names the reference alone.
        vm.onMoviePicked(movie); settle()
        vm.importState.value.run { assertEquals(listOf(1, 0), listOf(referenceOrdinal, translationOrdinal)) }
        vm.useTranslationFromMovie()
        assertEquals(2, vm.importState.value.translationTracks.size)
        // A film with Russian tracks only falls back to its first.
        vm.onMoviePicked(russian); settle()
        assertEquals(0, vm.importState.value.referenceOrdinal)
        vm.onTranslationFilePicked(media(ctx, "none.mp4", video)); settle { error != null }
        assertEquals(ctx.getString(R.string.err_no_audio_translation), vm.importState.value.error)
        assertEquals(null, vm.importState.value.separateTranslationUri)
    }

    @Test fun splitsAFilmIntoPiecesOfHalfAMinuteToTwoMinutes() {
        fun spans(ms: Long, workers: Int) = ReferenceAnalyzer.pieces(ms, workers).map { Triple(it.startMs, it.endMs, it.last) }
        // Three pieces a worker, at most two minutes each: two hours give sixty.
        val long = spans(7_200_000, 3)
        assertEquals(60, long.size)
        assertEquals(Triple(7_080_000L, 7_200_000L, true), long.last())
        assertEquals(long.dropLast(1).map { it.second }, long.drop(1).map { it.first })
        // At least half a minute each; the last piece ends with the film.
        assertEquals(listOf(Triple(0L, 30_000L, false), Triple(30_000L, 60_000L, true)), spans(60_000, 4))
        assertEquals(Triple(90_000L, 100_000L, true), spans(100_000, 4).last())
        assertEquals(listOf(Triple(0L, 0L, true)), spans(0, 2))
    }
}
