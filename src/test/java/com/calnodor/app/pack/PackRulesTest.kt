/*
 * Tests Packs directly, without the UI. It checks parseLink on accepted and refused strings, then
 * runs open and install against packServer. An archive whose entries sit in folders, including ../
 * paths, must open with every track file directly in the opened dir and nothing written outside
 * it. Installing the French track must give a ready title stored in Library with its index, and
 * must remove the opened dir. A manifest format of 2 must fail with an IOException other than
 * BadArchive.
 */
package com.calnodor.app.pack

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.calnodor.app.data.Library
import com.calnodor.app.freshSingletons
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The link and archive rules packs rest on. */
@RunWith(RobolectricTestRunner::class)
class PackRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun linkRules() {
        // Surrounding whitespace is ignored, the u value is decoded, and p becomes the password.
        assertEquals(Packs.Link("https://cdn.test/a.zip", "pw"),
            Packs.parseLink(" umoovy://pack?u=" + Uri.encode("https://cdn.test/a.zip") + "&p=pw\n"))
        // An empty p means no password, and http is accepted for localhost.
        assertEquals(Packs.Link("http://localhost:8080/a.zip", null), Packs.parseLink("umoovy://pack?u=http://localhost:8080/a.zip&p="))
        // Refused, in order: http to another host, the wrong path word, the wrong scheme, no u,
        // and plain text.
        for (bad in listOf("umoovy://pack?u=http://cdn.test/a.zip", "umoovy://other?u=https://cdn.test/a.zip",
            "https://pack?u=https://cdn.test/a.zip", "umoovy://pack?p=pw", "not a link")) {
            assertNull(bad, Packs.parseLink(bad))
        }
    }

    @Test fun archiveIsFlattenedAndInstalledAsReadyTitle() = runBlocking {
        freshSingletons()
        // Folder prefixes and a ../../ entry test the flattening and that nothing lands outside
        // the pack's folder.
        val entries = filmEntries(paths = listOf("pack/manifest.json", "pack/index.cvfp", "../../en.m4a", "a/b/fr.m4a"))
        val server = packServer(mapOf("p.zip" to packZip(ctx.cacheDir, null, entries),
            "v2.zip" to packZip(ctx.cacheDir, null, filmEntries(format = 2))))
        try {
            val opened = Packs.open(ctx, Packs.parseLink(server.link("p.zip"))!!) {}
            assertTrue(opened.tracks.all { it.file.exists() && it.file.parentFile == opened.dir })
            assertFalse(File(ctx.cacheDir, "en.m4a").exists())

            // Tracks follow the manifest's order, so index 1 is French.
            val title = Packs.install(ctx, opened, opened.tracks[1])
            assertEquals("pack-film-fr", title.id)
            assertTrue(title.ready)
            assertEquals("French", title.translationLabel)
            // Bytes all equal to 2 prove the French file was installed.
            assertTrue(File(Uri.parse(title.translationUri).path!!).readBytes().all { it == 2.toByte() })
            assertEquals(title, Library.get(ctx).get(title.id))
            assertEquals(100, Library.get(ctx).loadIndex(title.id).frameCount)
            assertFalse(opened.dir.exists())

            // The format-2 archive is well formed, so it is refused with an IOException that is
            // not BadArchive.
            val e = assertThrows(IOException::class.java) { runBlocking { Packs.open(ctx, Packs.parseLink(server.link("v2.zip"))!!) {} } }
            assertFalse(e is Packs.BadArchive)
        } finally {
            server.stop(0)
        }
    }
}
