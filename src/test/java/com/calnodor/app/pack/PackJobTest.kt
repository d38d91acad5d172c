/*
 * Runs pack installs end to end through MainActivity against a loopback HttpServer. The server
 * serves two zips built in memory, one plain and one AES-encrypted. The first link arrives in the
 * launching intent, and a latch holds every response, so the test can check that back is refused
 * while the download is pending before letting it go. Choosing a listed track installs a ready
 * title. The pack screen then takes pasted links: the encrypted pack with its password, then four
 * failing cases whose messages must appear. packServer, link, filmEntries and packZip are shared
 * with PackRulesTest.
 */
package com.calnodor.app.pack

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calnodor.app.MainActivity
import com.calnodor.app.R
import com.calnodor.app.backIsRefused
import com.calnodor.app.data.Library
import com.calnodor.app.freshSingletons
import com.calnodor.app.legal.LegalDocs
import com.calnodor.app.skipIntro
import com.calnodor.app.waitFor
import com.calnodor.core.FingerprintIndex
import com.calnodor.core.HashList
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 8: a pack link from the launching intent (back refused while it downloads) and a pasted one install a title; each failure shows its message. */
@RunWith(RobolectricTestRunner::class)
class PackJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Counted down in the test once back has been checked, and again in stop, so a handler still
     * waiting can return before the server stops.
     */
    private val held = CountDownLatch(1)
    /**
     * Both archives are built when the test class is constructed; missing.zip is left out on
     * purpose, so it gets a 404.
     */
    private val server = packServer(mapOf(
        "open.zip" to packZip(ctx.cacheDir, null, filmEntries()),
        "locked.zip" to packZip(ctx.cacheDir, "secret", filmEntries()),
    ), held)

    @After fun stop() { held.countDown(); server.stop(0) }

    @Test fun installsFromIntentAndPastedLinkAndShowsErrors() {
        freshSingletons()
        LegalDocs.get(ctx).run { acceptedVersion = version }
        MlKitContext.initializeIfNeeded(ctx)
        // A view intent carrying the pack link, aimed at MainActivity, starts the first install
        // without any pasting.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(server.link("open.zip"))).setClass(ctx, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            rule.skipIntro()
            // Back is refused while the pack downloads.
            rule.backIsRefused(scenario)
            held.countDown()
            rule.waitFor("French")
            rule.onNodeWithText("French").performClick()
            rule.onNodeWithText(s(R.string.pack_open)).performClick()
            rule.waitUntil(10_000) { Library.get(ctx).titles.value.size == 1 }
            rule.waitFor(s(R.string.library_tap))
            // The id joins the manifest's id with the chosen track's language, here film and fr.
            assertTrue(Library.get(ctx).get("pack-film-fr")!!.ready)

            openPackScreen()
            // The locked pack lists its tracks, and English appears, only after it has been opened
            // with the right password.
            paste(server.link("locked.zip", "secret"))
            rule.waitFor("English")
            rule.onNodeWithText(s(R.string.pack_open)).performClick()
            rule.waitUntil(10_000) { Library.get(ctx).titles.value.size == 2 }
            assertEquals("English", Library.get(ctx).get("pack-film-en")!!.translationLabel)

            openPackScreen()
            // A plain http link to a host other than localhost gives pack_bad_link; PackRulesTest
            // checks the same rule on parseLink.
            paste("umoovy://pack?u=http://example.com/a.zip")
            rule.waitFor(s(R.string.pack_bad_link))
            // A wrong password leads to pack_bad_archive rather than a network error.
            paste(server.link("locked.zip", "wrong"))
            rule.waitFor(s(R.string.pack_bad_archive))
            // The server answers 404 for any name it does not hold, and the message must contain
            // that status.
            paste(server.link("missing.zip"))
            rule.waitFor("HTTP 404", substring = true)
            rule.onNodeWithText(s(R.string.pack_scan)).performClick()
            rule.waitFor(s(R.string.pack_no_scanner))
        }
    }

    private fun s(id: Int) = ctx.getString(id)

    /** The library's pack button is the one button with neither text nor description. */
    private fun openPackScreen() =
        rule.onNode(hasClickAction() and !hasText("", true) and !hasContentDescription("", true)).performClick()

    /**
     * onNode requires exactly one editable field on the screen; the pasted text replaces whatever
     * is there.
     */
    private fun paste(text: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        rule.onNodeWithText(s(R.string.pack_open)).performClick()
    }
}

/** Serves [files]; each answer waits until [held] is let go. */
internal fun packServer(files: Map<String, ByteArray>, held: CountDownLatch = CountDownLatch(0)): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // One handler serves every path; with the default CountDownLatch(0), await returns at
        // once.
        createContext("/") { ex ->
            held.await()
            // The path without its leading slash is the key, so /open.zip looks up open.zip.
            val body = files[ex.requestURI.path.removePrefix("/")]
            // A length of -1 sends the headers with no body.
            if (body == null) ex.sendResponseHeaders(404, -1) else {
                // The exact length is declared before the bytes are written.
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.write(body)
            }
            ex.close()
        }
        // With no executor set, exchanges are handled one at a time on the server's own thread, so
        // a held request delays the ones after it.
        start()
    }

/**
 * Only the archive URL is encoded; for example, open.zip becomes
 * u=http%3A%2F%2Flocalhost%3A<port>%2Fopen.zip, and a null password adds no p parameter.
 */
internal fun HttpServer.link(name: String, password: String? = null) =
    "umoovy://pack?u=" + Uri.encode("http://localhost:${address.port}/$name") + (password?.let { "&p=$it" } ?: "")

/**
 * paths give the archive names of, in order, the manifest, the index, the English audio and the
 * French audio; a list shorter than four drops the entries after it.
 */
internal fun filmEntries(format: Int = 1, paths: List<String> = listOf("manifest.json", "index.cvfp", "en.m4a", "fr.m4a")): Map<String, ByteArray> {
    val tracks = JSONArray().put(JSONObject().put("lang", "en").put("label", "English").put("file", "en.m4a"))
        .put(JSONObject().put("lang", "fr").put("label", "French").put("file", "audio/fr.m4a"))
    val manifest = JSONObject().put("format", format).put("id", "film").put("name", "Test film")
        .put("durationMs", 60_000).put("index", "index.cvfp").put("tracks", tracks)
    // An empty index made with 100, which PackRulesTest reads back as frameCount 100.
    val index = ByteArrayOutputStream().also { FingerprintIndex.build(HashList(), 100).writeTo(it) }.toByteArray()
    // English bytes are all 1 and French bytes all 2, so an installed file shows which track it
    // came from.
    return paths.zip(listOf(manifest.toString().toByteArray(), index, ByteArray(2048) { 1 }, ByteArray(2048) { 2 })).toMap()
}

internal fun packZip(dir: File, password: String?, entries: Map<String, ByteArray>): ByteArray {
    // Only the unique name is kept: the empty file is deleted so zip4j writes a new archive there.
    val file = File.createTempFile("pack", ".zip", dir).apply { delete() }
    ZipFile(file, password?.toCharArray()).use { zip ->
        entries.forEach { (name, bytes) ->
            zip.addStream(bytes.inputStream(), ZipParameters().apply {
                fileNameInZip = name
                // With no password, entries are stored unencrypted.
                if (password != null) { isEncryptFiles = true; encryptionMethod = EncryptionMethod.AES }
            })
        }
    }
    // The archive is kept only in memory; its temp file is removed once read.
    return file.readBytes().also { file.delete() }
}
