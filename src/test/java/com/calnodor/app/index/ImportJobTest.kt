/*
 * Drives a full import through MainActivity under Robolectric, with shadow media tracks standing
 * in for the picked files and each picker result fed back by hand. The shadow decoder copies its
 * input to its output, but it first waits on a latch, so the test can check the not-ready title,
 * its 0 % row and its notification before indexing moves on. The test then releases the latch. It
 * checks that progress reached 1, that the service stopped itself, and that the index locates a
 * known window. Last, it checks that deleting removes the title, its fingerprint file and its
 * thumbnails. The audio and media helpers are also used by ImportRulesTest.
 */
package com.calnodor.app.index

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calnodor.app.MainActivity
import com.calnodor.app.R
import com.calnodor.app.data.Library
import com.calnodor.app.freshSingletons
import com.calnodor.app.legal.LegalDocs
import com.calnodor.app.skipIntro
import com.calnodor.app.waitFor
import com.calnodor.core.WindowMatcher
import com.calnodor.core.filmPcm
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** Jobs 3 and 4: a film is imported through the picker and indexed in the background; then it is deleted. */
@RunWith(RobolectricTestRunner::class)
class ImportJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * The window taken below spans samples 256,000 to 288,000, so this array must reach at least
     * that far.
     */
    private val film = filmPcm(40, 8000)

    @Test fun importsIndexesAndDeletesAFilm() {
        freshSingletons()
        LegalDocs.get(ctx).run { acceptedVersion = version }
        // Decoding waits until the test has seen the title indexing.
        val gate = CountDownLatch(1)
        // Output is the input unchanged, so the PCM given to audio() comes back as the decoded
        // audio; if the gate is never opened, decoding goes on after 20 s anyway.
        ShadowMediaCodec.addDecoder(AAC, ShadowMediaCodec.CodecConfig(4096, 4096) { i, o ->
            gate.await(20, TimeUnit.SECONDS); o.put(i)
        })
        val video = MediaFormat.createVideoFormat("video/avc", 320, 240)
        // A video track only, which the first pick must refuse with err_no_audio.
        val silent = media(ctx, "clip.mp4", video to ByteArray(16))
        val movie = media(ctx, "film.mkv", video to ByteArray(16), audio("en", film))
        val dub = media(ctx, "dub.m4a", audio("ru", filmPcm(2, 8000)))
        val fractions = mutableSetOf<Float>()
        // The collector runs on whichever thread emits, so the shared set is only touched under
        // its lock; being a set, it keeps each fraction once.
        val watch = CoroutineScope(Dispatchers.Unconfined)
        watch.launch { Indexer.progress.collect { m -> m.values.forEach { synchronized(fractions) { fractions += it.fraction } } } }

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.skipIntro()
            rule.onNodeWithText(s(R.string.add_film)).performClick()
            // After the rights notice the picker opens by itself; a file without audio is refused with its message.
            pick(scenario, silent)
            rule.waitFor(s(R.string.err_no_audio))
            rule.onNodeWithText(s(R.string.pick_file)).performClick()
            pick(scenario, movie)
            // The film's only audio track is English; the translation is taken from a separate
            // file instead.
            rule.waitFor(s(R.string.translation_other_file))
            rule.onNodeWithText(s(R.string.translation_other_file)).performScrollTo().performClick()
            pick(scenario, dub)
            rule.waitFor(s(R.string.translation_separate))
            rule.onNode(hasSetTextAction()).performTextReplacement("Night train")
            rule.onNodeWithText(s(R.string.prepare)).performScrollTo().performClick()

            // The title is in the library at once, not ready, its row and notification at 0 %.
            rule.waitFor(s(R.string.yum_button))
            rule.onNodeWithText("Night train").assertExists()
            // single() also proves the refused clip added no title.
            val title = Library.get(ctx).titles.value.single()
            assertFalse(title.ready)
            assertEquals(dub.toString(), title.translationUri)
            rule.waitFor(ctx.getString(R.string.preparing_progress, 0))
            val app = shadowOf(ctx)
            // Pops queued start intents until one names IndexingService; first() throws if none
            // was queued.
            val started = generateSequence { app.nextStartedService }.first { it.component?.className == IndexingService::class.java.name }
            // Robolectric does not run started services on its own, so the service is built from
            // that intent and driven through create and startCommand here.
            val service = Robolectric.buildService(IndexingService::class.java, started).create().startCommand(0, 1)
            rule.waitForIdle()
            assertEquals(ctx.getString(R.string.notif_indexing, "Night train", 0), notification()?.extras?.getString(Notification.EXTRA_TEXT))

            // Only now can decoding, and so indexing, go past its start.
            gate.countDown()
            rule.waitUntil(30_000) { Library.get(ctx)[title.id]!!.ready }
            rule.waitFor(s(R.string.library_tap))
            // The collector is stopped before the set is read; the exact value 1f must have been
            // emitted.
            watch.cancel()
            assertTrue("$fractions", synchronized(fractions) { 1f in fractions })
            // Done: the notification goes and the service stops.
            assertNull(notification())
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
            // The index built piece by piece finds a window of the film's second half where it is.
            val index = Library.get(ctx).loadIndex(title.id)
            // Seconds 32 to 36 at 8000 samples per second; the match must fall within 40 ms of
            // 32,000 ms, and the !! fails if nothing was located.
            val window = film.copyOfRange(32 * 8000, 36 * 8000)
            val at = WindowMatcher.locate(index, WindowMatcher.fingerprintPcm16(window, window.size, 8000))
            assertTrue("${at.positionMs}", Math.abs(at.positionMs!! - 32_000) <= 40)

            val thumbs = File(ctx.filesDir, "thumbnails/${title.id}.cvth")
            // Waiting until the thumbnail file exists makes its absence after deletion a real
            // check.
            rule.waitUntil(10_000) { thumbs.exists() }
            rule.onNodeWithText(s(R.string.delete)).performClick()
            rule.waitUntil(5_000) { rule.onAllNodes(hasText("Night train")).fetchSemanticsNodes().isEmpty() }
            assertTrue(Library.get(ctx).titles.value.isEmpty())
            assertFalse(Library.get(ctx).fingerprintFile(title.id).exists())
            assertFalse(thumbs.exists())
        }
    }

    private fun s(id: Int) = ctx.getString(id)

    /**
     * Null when no notification is showing, which is how the end of indexing is checked.
     */
    private fun notification(): Notification? =
        shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull()

    private fun pick(scenario: ActivityScenario<MainActivity>, uri: Uri) {
        // The peek leaves the request queued; the flag is set inside onActivity, which runs before
        // it returns.
        rule.waitUntil(10_000) { var open = false; scenario.onActivity { open = shadowOf(it).peekNextStartedActivityForResult() != null }; open }
        scenario.onActivity { a ->
            val request = shadowOf(a).nextStartedActivityForResult
            // Taking the request consumes it, so the next pick waits for a fresh picker launch.
            shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        rule.waitForIdle()
    }
}

/**
 * The same MIME type names the shadow decoder and every audio track, so the decoder is found for
 * these tracks.
 */
internal const val AAC = "audio/mp4a-latm"

/** An 8 kHz mono audio track in [lang] with [pcm] as its (passthrough-decoded) data. */
internal fun audio(lang: String, pcm: ShortArray): Pair<MediaFormat, ByteArray> =
    MediaFormat.createAudioFormat(AAC, 8000, 1).apply {
        setString(MediaFormat.KEY_LANGUAGE, lang)
        // Duration in microseconds at 8 kHz: for example, 16,000 samples give 16,000 × 1,000,000 /
        // 8000 = 2,000,000.
        setLong(MediaFormat.KEY_DURATION, pcm.size * 1_000_000L / 8000)
    } to ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.nativeOrder()).apply { asShortBuffer().put(pcm) }.array()

/** A file whose tracks the media extractor shadow reports; the file itself exists so that it can be hashed. */
internal fun media(ctx: Context, name: String, vararg tracks: Pair<MediaFormat, ByteArray>): Uri {
    // The file holds the last track's bytes, so it exists and has content to hash.
    val uri = Uri.fromFile(File(ctx.filesDir, name).apply { writeBytes(tracks.last().second) })
    // Tracks are registered in argument order, which sets their extractor indices; in
    // ImportRulesTest the second audio track of a video-first file has index 2.
    tracks.forEach { (format, bytes) -> ShadowMediaExtractor.addTrack(DataSource.toDataSource(ctx, uri), format, bytes) }
    return uri
}
