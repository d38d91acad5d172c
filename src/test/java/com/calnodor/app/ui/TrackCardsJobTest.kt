/*
 * Checks that likes, comments, reports and track deletion on a track card reach the local catalog
 * server and change the screen. The test uploads one film and its track, then adds a comment under
 * a key the phone then forgets. It finds the film by search and works through each action in turn,
 * checking the screen and the server after each one. The helpers onCatalog and comments read the
 * server directly. inDialog waits for a button that sits inside an open dialog.
 */
package com.calnodor.app.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.calnodor.app.MainActivity
import com.calnodor.app.R
import com.calnodor.app.cloud.Catalog
import com.calnodor.app.skipIntro
import com.calnodor.app.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 12: like, comment, delete the own comment, report another's and delete the own track, each on the stand-in and on screen. */
@RunWith(RobolectricTestRunner::class)
class TrackCardsJobTest : CatalogJobTest() {
    /**
     * Each step waits on both the screen and the server, because the app sends each change in the
     * background.
     */
    @Test fun likesCommentsReportAndDeleteReachTheCatalog() {
        val (version, track) = uploadFilm(ctx, tmp)
        // A comment by someone else: this phone keeps no key for it.
        val other = runBlocking { Catalog.addComment(ctx, track.id, "Bob", "Too quiet") }
        // Only "Great voice" will be this phone's own comment, so later the dialog offers delete
        // for it and report for the other.
        Catalog.Own.forgetComment(ctx, other.id)
        fun onCatalog() = runBlocking { Catalog.tracks(ctx, version.id) }
        fun comments() = runBlocking { Catalog.comments(ctx, track.id) }.map { it.text }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.skipIntro()
            rule.onNodeWithText(s(R.string.cat_search_button)).performClick()
            rule.search(ctx, "midnight")
            rule.waitFor("Midnight Train (1999)")
            rule.onNodeWithText("Midnight Train (1999)").performScrollTo().performClick()
            rule.waitFor("French dub")

            rule.onNode(hasContentDescription(s(R.string.cat_like))).performClick()
            // The like button turning into unlike, with the count text holding "1", shows the app
            // got the server's answer.
            rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription(s(R.string.cat_unlike)) and hasText("1", true)).fetchSemanticsNodes().isNotEmpty() }
            assertEquals(1, onCatalog().single().likes)

            // The button shows the comment count: one from the comment added before launch.
            rule.onNodeWithText("💬 1").performClick()
            rule.waitFor("Too quiet")
            // The input is found by its placeholder text together with its set-text action, so it
            // cannot be confused with other text.
            rule.onNode(hasSetTextAction() and hasText(s(R.string.cat_write))).performTextReplacement("Great voice")
            rule.onNodeWithText(s(R.string.cat_send)).performClick()
            // Newest first: the just-sent comment comes before the older one.
            rule.waitUntil(10_000) { comments() == listOf("Great voice", "Too quiet") }
            // Because the other comment has no local key, this is the only delete button in the
            // dialog, so the match is unique.
            inDialog(s(R.string.delete)).performScrollTo().performClick()
            rule.waitUntil(10_000) { comments() == listOf("Too quiet") }
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("Great voice")).fetchSemanticsNodes().isEmpty() }
            inDialog(s(R.string.cat_report)).performScrollTo().performClick()
            rule.waitFor(s(R.string.cat_reported))
            // The report is stored as tab-separated fields under the temporary folder, and its
            // first field must be the reported comment's id.
            assertEquals(other.id, tmp.root.walk().single { it.name == "reports.txt" }.readText().substringBefore('\t').toLong())
            rule.onNodeWithText(s(R.string.cat_cancel)).performClick()

            // The card's own delete button, outside any dialog; the next line confirms it in the
            // dialog that opens.
            rule.onNode(hasText(s(R.string.delete)) and hasClickAction()).performClick()
            inDialog(s(R.string.delete)).performClick()
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("French dub")).fetchSemanticsNodes().isEmpty() }
            // The version now lists no tracks, so the deletion reached the server and not just the
            // screen.
            assertEquals(emptyList<Catalog.Track>(), onCatalog())
        }
    }

    private fun s(id: Int) = ctx.getString(id)

    /** The button [text] of the open dialog, once it is there. */
    private fun inDialog(text: String) = (hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).let { button ->
        rule.waitUntil(10_000) { rule.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(button)
    }
}
