/*
 * Sends a ready title's translation track, with its film version, to the local catalog server, and
 * checks what the server stored. Two library titles share one fingerprint index but carry
 * different French audio. Film a's upload first fails with a 503 and is then sent again, and back
 * is refused while it waits. Film b must then find the version created by a. A blocklist entry
 * holding b's media hash makes its upload fail, and no second audio file may appear. openUpload,
 * pick and send locate form controls, scrolling each into view first.
 */
package com.calnodor.app.ui

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.calnodor.app.MainActivity
import com.calnodor.app.R
import com.calnodor.app.backIsRefused
import com.calnodor.app.cloud.FileHash
import com.calnodor.app.data.Library
import com.calnodor.app.data.Title
import com.calnodor.app.index.audio
import com.calnodor.app.index.media
import com.calnodor.app.skipIntro
import com.calnodor.app.waitFor
import com.calnodor.core.filmIndex
import com.calnodor.core.filmPcm
import java.io.File
import java.util.Properties
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 11: a ready title's translation track goes to the stand-in with its film version (back refused while it is
 * sent, a failed send sent again); a second copy of the same film finds that version; a form without a track title
 * can't be sent; a source the stand-in blocks gets blocked_upload.
 */
@RunWith(RobolectricTestRunner::class)
class UploadJobTest : CatalogJobTest() {
    @Test fun uploadsFindsExistingVersionAndIsBlocked() {
        // One index for both titles, so both get the same fingerprint and film b matches film a's
        // version.
        val index = filmIndex(filmPcm(FILM_SECONDS))
        // Distinct samples for each dub, so the stored audio shows which title's track was sent.
        val dubA = ShortArray(4000) { (it * 7).toShort() }
        val library = Library.get(ctx)
        for ((id, dub) in listOf("a" to dubA, "b" to ShortArray(4000) { (it * 3).toShort() })) {
            // Each media file has a silent English track and the title's French dub.
            val uri = media(ctx, "$id.mp4", audio("en", ShortArray(4000)), audio("fr", dub)).toString()
            library.put(Title(id, "Film $id", uri, 0, "English", uri, 1, "French", FILM_SECONDS * 1000L))
            library.saveIndex(id, index)
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.skipIntro()
            openUpload("Film a")
            rule.waitFor(s(R.string.upload_intro))
            pick(R.string.rights_own_work_cc)
            pick(R.string.upload_confirm)
            val trackTitle = rule.onNode(hasSetTextAction() and hasText(s(R.string.upload_track_title)))
            // An empty track title must leave send disabled, as the assertion on the next line
            // checks.
            trackTitle.performTextReplacement("")
            send().assertIsNotEnabled()
            trackTitle.performTextReplacement("French dub")
            // Back is refused while the track is sent; a failed send goes back to the form, to be sent again.
            val held = hold("/versions/1/tracks") { ex -> ex.requestBody.readAllBytes(); ex.sendResponseHeaders(503, -1) }
            // The held request answers 503 once and then removes its handler, so the resend
            // reaches the server's normal handler.
            send().assertIsEnabled().performClick()
            rule.backIsRefused(scenario)
            held.countDown()
            // The failure message carries the HTTP status and puts the form back, so it can be
            // sent again.
            rule.waitFor(ctx.getString(R.string.upload_failed, "503 http"))
            send().performClick()
            rule.waitFor(s(R.string.upload_done))

            // The stand-in holds the version made from the title's index and the chosen track's audio.
            assertArrayEquals(library.fingerprintFile("a").readBytes(), File(data, "versions/1.cvfp").readBytes())
            // Track metadata is stored as a properties file, and selected keys are checked against
            // the form's choices.
            val track = Properties().apply { File(data, "tracks/1.properties").reader().use(::load) }
            assertEquals(listOf("1", "fr", "French dub", "own_work_cc", "CC-BY-4.0"),
                listOf("versionId", "lang", "title", "rights", "license").map(track::getProperty))
            // The stored audio must equal the bytes audio() builds from the chosen French dub, not
            // the English track.
            assertArrayEquals(audio("fr", dubA).second, File(data, "tracks/1.audio").readBytes())

            rule.onNodeWithText(s(R.string.upload_close)).performScrollTo().performClick()
            openUpload("Film b")
            rule.waitFor(s(R.string.upload_exists))
            // The existing version is shown under the title of the film that created it.
            rule.onNodeWithText("Film a").assertExists()
            rule.onNodeWithText(s(R.string.upload_add_yours)).performClick()
            pick(R.string.rights_own_work_cc)
            pick(R.string.upload_confirm)
            // The blocklist is written after the form opens but before sending, so the check
            // happens at send time, against the hash of b's media file.
            File(data, "blocklist.txt").writeText(FileHash.of(File(ctx.filesDir, "b.mp4")) + "\n")
            send().performClick()
            rule.waitFor(s(R.string.blocked_upload))
            // Only one audio file is stored, so the blocked upload stored no audio.
            assertEquals(listOf("1.audio"), File(data, "tracks").list()!!.filter { it.endsWith(".audio") })
        }
    }

    private fun s(id: Int) = ctx.getString(id)
    private fun openUpload(name: String) {
        // The library list is lazy, so it is scrolled to the title first so that its node exists.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(name))
        // The upload button is matched by its parent holding the title name, so each title's own
        // button is picked.
        rule.onNode(hasText(s(R.string.upload_button), substring = true) and hasParent(hasText(name)))
            .performScrollTo().performClick()
    }

    private fun pick(label: Int) = rule.onNodeWithText(s(label)).performScrollTo().performClick()

    /**
     * Returns the scrolled interaction so callers can assert on it or click it.
     */
    private fun send(): SemanticsNodeInteraction = rule.onNodeWithText(s(R.string.upload_send)).performScrollTo()
}
