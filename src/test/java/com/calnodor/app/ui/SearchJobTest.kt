package com.calnodor.app.ui

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calnodor.app.MainActivity
import com.calnodor.app.R
import com.calnodor.app.backIsRefused
import com.calnodor.app.cloud.Catalog
import com.calnodor.app.cloud.startCatalogStandIn
import com.calnodor.app.data.Library
import com.calnodor.app.freshSingletons
import com.calnodor.app.legal.LegalDocs
import com.calnodor.app.session.SessionService
import com.calnodor.app.skipIntro
import com.calnodor.app.waitFor
import com.calnodor.core.filmIndex
import com.calnodor.core.filmPcm
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 10: a search by part of the title finds the film, its track installs (back refused meanwhile) and the session starts; no result says so. */
@RunWith(RobolectricTestRunner::class)
class SearchJobTest : CatalogJobTest() {
    @Test fun partOfTheTitleFindsTheFilmAndInstallsItsTrack() {
        val (version, track) = uploadFilm(ctx, tmp)
        val held = holdAudio(track)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.skipIntro()
            rule.onNodeWithText(ctx.getString(R.string.cat_search_button)).performClick()
            rule.search(ctx, "casablanca")
            rule.waitFor(ctx.getString(R.string.cat_nothing_found))
            rule.search(ctx, "NIGHT tr")
            rule.waitFor(ctx.getString(R.string.cat_film_stats, 1, 0))
            rule.onNodeWithText("Midnight Train (1999)").performScrollTo().performClick()
            rule.waitFor("French dub")
            rule.onNodeWithText("French dub").performClick()
            rule.backIsRefused(scenario)
            held.countDown()
            rule.waitForSession(ctx, "cloud-v${version.id}-t${track.id}")
            rule.waitUntil(10_000) { Library.get(ctx).get("cloud-v${version.id}-t${track.id}")?.ready == true }
        }
    }
}

/** Fresh app with consent given, microphone and notifications granted, and the catalog stand-in running. */
internal fun catalogApp(ctx: Context, data: File): HttpServer {
    freshSingletons()
    LegalDocs.get(ctx).run { acceptedVersion = version }
    shadowOf(ctx as Application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
    return startCatalogStandIn(data)
}

/** A job test against the catalog stand-in, started afresh for each test with its data in [data]. */
abstract class CatalogJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    val ctx: Context = ApplicationProvider.getApplicationContext()
    lateinit var data: File
    private lateinit var server: HttpServer
    private val holds = mutableListOf<CountDownLatch>()

    @Before fun start() {
        data = tmp.newFolder()
        server = catalogApp(ctx, data)
    }

    @After fun stop() {
        holds.forEach { it.countDown() }
        server.stop(0)
    }

    /** The stand-in's next answer on [path] waits until the returned latch is let go, and is then [answer]; later ones are its own. */
    fun hold(path: String, answer: (HttpExchange) -> Unit) = CountDownLatch(1).also { held ->
        holds += held
        server.createContext(path) { ex -> held.await(); server.removeContext(path); answer(ex); ex.close() }
    }

    /** Holds the download of [track]'s audio, which then comes as the stand-in keeps it. */
    fun holdAudio(track: Catalog.Track) = hold("/v1/tracks/${track.id}/audio") { ex ->
        val audio = File(data, "tracks/${track.id}.audio").readBytes()
        ex.sendResponseHeaders(200, audio.size.toLong())
        ex.responseBody.write(audio)
    }
}

internal const val FILM_SECONDS = 120

/** "Midnight Train" (1999) on the stand-in: a version made from the test film's fingerprint, with a free track uploaded from this phone. */
internal fun uploadFilm(ctx: Context, tmp: TemporaryFolder): Pair<Catalog.Version, Catalog.Track> = runBlocking {
    val fingerprint = tmp.newFile().apply { outputStream().use { filmIndex(filmPcm(FILM_SECONDS)).writeTo(it) } }
    val version = Catalog.uploadVersion(ctx, fingerprint, "Midnight Train", 1999, "")
    val audio = tmp.newFile().apply { writeBytes(ByteArray(2000) { it.toByte() }) }
    version to Catalog.uploadTrack(ctx, Catalog.TrackUpload(version.id, "fr", "dub", "French dub", "Ann",
        "own_work_cc", "", "CC-BY-4.0", 0, "EUR"), audio) {}
}

internal fun ComposeTestRule.search(ctx: Context, query: String) {
    onNode(hasSetTextAction()).performTextReplacement(query)
    onNodeWithText(ctx.getString(R.string.cat_search_button)).performClick()
}

internal fun ComposeTestRule.waitForSession(ctx: Context, titleId: String) = waitUntil(20_000) {
    shadowOf(ctx as Application).allStartedServices.any {
        it.component?.className == SessionService::class.java.name && it.getStringExtra("title_id") == titleId
    }
}
