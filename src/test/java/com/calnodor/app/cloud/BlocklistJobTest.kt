package com.calnodor.app.cloud

import android.content.Context
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calnodor.app.MainActivity
import com.calnodor.app.R
import com.calnodor.app.data.Library
import com.calnodor.app.data.Title
import com.calnodor.app.freshSingletons
import com.calnodor.app.legal.LegalDocs
import com.calnodor.app.waitFor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Job 13: a hash in the stand-in's blocklist file reaches the app, which refuses that title's session and hides its upload button. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class BlocklistJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun blockedTitleCanNeitherPlayNorUpload() {
        freshSingletons()
        LegalDocs.get(ctx).run { acceptedVersion = version }
        val library = Library.get(ctx)
        library.put(title("bad", "Blocked film", File(ctx.filesDir, "bad.mp4").apply { writeBytes(ByteArray(5000) { it.toByte() }) }))
        library.put(title("ok", "Free film", File(ctx.filesDir, "ok.mp4").apply { writeBytes(ByteArray(5000) { 7 }) }))
        val data = tmp.newFolder()
        File(data, "blocklist.txt").writeText("# blocked sources\n" + FileHash.of(File(ctx.filesDir, "bad.mp4")) + "\n")
        val server = startCatalogStandIn(data)
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                val slogan = hasText(ctx.getString(R.string.slogan))
                rule.waitUntil(10_000) { rule.onAllNodes(slogan).fetchSemanticsNodes().isNotEmpty() }
                rule.onAllNodes(slogan).onFirst().performClick()
                rule.waitFor("Blocked film")
                // The blocklist comes from the stand-in and the titles get their hashes in the background.
                rule.waitUntil(10_000) { library.get("bad")!!.sourceHashes.isNotEmpty() && Blocklist.hashes.value.isNotEmpty() }
                assertTrue(File(ctx.filesDir, "blocklist.json").exists())
                // Both rows are on screen; only the free film keeps its upload button.
                val upload = hasText(ctx.getString(R.string.upload_button), substring = true)
                rule.waitFor("Free film")
                rule.waitUntil(10_000) { rule.onAllNodes(upload).fetchSemanticsNodes().size == 1 }

                rule.onNodeWithText("Blocked film").performClick()
                rule.waitForIdle()
                assertEquals(ctx.getString(R.string.blocked_title), ShadowToast.getTextOfLatestToast())
            }
        } finally {
            server.stop(0)
        }
    }

    private fun title(id: String, name: String, file: File) = Uri.fromFile(file).toString().let {
        Title(id, name, it, 0, "Original", it, 1, "Translation", 60_000)
    }
}
