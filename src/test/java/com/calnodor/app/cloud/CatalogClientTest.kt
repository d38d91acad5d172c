package com.calnodor.app.cloud

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.calnodor.app.data.Library
import com.calnodor.app.freshSingletons
import com.calnodor.core.FingerprintIndex
import com.calnodor.core.HashList
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The merged client against the stand-in: identify's hashes with their frames, install, delete keys, and errors. */
@RunWith(RobolectricTestRunner::class)
class CatalogClientTest {
    @get:Rule val tmp = TemporaryFolder()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var data: File
    private lateinit var server: HttpServer

    @Before fun start() {
        freshSingletons()
        data = tmp.newFolder()
        server = startCatalogStandIn(data)
    }

    @After fun stop() = server.stop(0)

    @Test fun identifiesVersionPositionAndTracksThenInstalls() = runBlocking {
        val index = FingerprintIndex.build(HashList().apply {
            val random = Random(1)
            for (frame in 0 until 1000) repeat(10) { add((random.nextInt(1 shl 16) shl 6) or random.nextInt(1, 64), frame) }
        }, 1000)
        val (version, track) = upload(index)

        val found = Catalog.identify(ctx, index.pairs(400, 713)).match!!
        assertEquals(version, found.version)
        assertEquals(400 * 32L, found.positionMs)
        assertEquals(listOf(track.id), found.tracks.map { it.id })
        assertNull(Catalog.identify(ctx, HashList().apply { add(12345 shl 6 or 9, 0) }).match)

        val title = Catalog.install(ctx, found.version, found.tracks[0]) {}
        assertEquals(title, Library.get(ctx).get(title.id))
        assertEquals(version.id, title.catalogVersionId)
        assertArrayEquals(AUDIO, File(Uri.parse(title.translationUri).path!!).readBytes())
        assertEquals(index.size, Library.get(ctx).loadIndex(title.id).size)
    }

    @Test fun commentIsDeletedOnlyWithItsKey() = runBlocking {
        val (_, track) = upload(FingerprintIndex.build(HashList(), 10))
        val comment = Catalog.addComment(ctx, track.id, "Ann", "Good \"dub\"")
        assertTrue(comment.mine)
        val key = Catalog.Own.commentKey(ctx, comment.id)!!
        Catalog.Own.keepComment(ctx, comment.id, "not-the-key")
        assertEquals("forbidden", serverError { Catalog.deleteComment(ctx, comment.id) }.error)
        assertEquals(listOf("Good \"dub\""), Catalog.comments(ctx, track.id).map { it.text })
        Catalog.Own.keepComment(ctx, comment.id, key)
        Catalog.deleteComment(ctx, comment.id)
        assertEquals(emptyList<Catalog.Comment>(), Catalog.comments(ctx, track.id))
    }

    @Test fun nonSuccessAnswersBecomeServerErrors() = runBlocking {
        File(data, "blocklist.txt").writeText("h1\n")
        val fingerprint = File(tmp.root, "fp.cvfp").apply { outputStream().use { FingerprintIndex.build(HashList(), 10).writeTo(it) } }
        serverError { Catalog.uploadVersion(ctx, fingerprint, "Film", 2001, "", listOf("h0", "h1")) }.run {
            assertEquals(403 to "blocked", code to error)
        }
        serverError { Catalog.addComment(ctx, 99, "Ann", "hi") }.run { assertEquals(404 to "not_found", code to error) }

        // An answer that isn't JSON still fails, with the word "http".
        val plain = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(502, 3); it.responseBody.use { out -> out.write("bad".toByteArray()) } }
            start()
        }
        try {
            Catalog.baseUrl = "http://127.0.0.1:${plain.address.port}"
            serverError { Catalog.search(ctx, "film") }.run { assertEquals(Triple(502, "http", "502 http"), Triple(code, error, message)) }
        } finally {
            plain.stop(0)
        }
    }

    private suspend fun upload(index: FingerprintIndex): Pair<Catalog.Version, Catalog.Track> {
        val fingerprint = File(tmp.root, "fp.cvfp").apply { outputStream().use { index.writeTo(it) } }
        val version = Catalog.uploadVersion(ctx, fingerprint, "Film", 2001, "Cut", listOf("h0"))
        val audio = File(tmp.root, "track.m4a").apply { writeBytes(AUDIO) }
        val track = Catalog.uploadTrack(ctx, Catalog.TrackUpload(version.id, "fr", "dub", "French", "Ann",
            "own_work_cc", "", "CC-BY-4.0", 0, "EUR", listOf("h0")), audio) {}
        return version to track
    }

    private suspend fun serverError(call: suspend () -> Unit): Catalog.ServerError {
        try {
            call()
        } catch (e: Catalog.ServerError) {
            return e
        }
        fail("no ServerError")
        throw AssertionError()
    }

    private companion object {
        val AUDIO = ByteArray(3000) { (it % 251).toByte() }
    }
}
