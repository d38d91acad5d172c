package com.calnodor.app.session

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.media.AudioRecord
import android.net.Uri
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calnodor.app.MainActivity
import com.calnodor.app.R
import com.calnodor.app.data.Library
import com.calnodor.app.data.Title
import com.calnodor.app.freshSingletons
import com.calnodor.app.legal.LegalDocs
import com.calnodor.app.skipIntro
import com.calnodor.core.filmIndex
import com.calnodor.core.filmPcm
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowToast

/** Jobs 5 and 6: a ready title is watched with the translation kept at the film's position; the controls act; Stop ends it. */
@RunWith(RobolectricTestRunner::class)
class SessionJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private lateinit var service: ServiceController<SessionService>
    private val film = filmPcm(60)
    /** Samples the microphone has heard; the film plays from 10 s on, at its own pace. */
    @Volatile private var heard = 10 * 16_000
    private val filmNowMs get() = heard / 16L

    /** Where the translation's first seek took it (the first jump but one to its start): each of its samples holds its own time in 2 ms. */
    @Volatile private var playedFromMs = -1L
    private var writtenUntilMs = 0L
    private val played = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, _ ->
        val ms = 2L * ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).short
        if (playedFromMs < 0 && ms > 0 && kotlin.math.abs(ms - writtenUntilMs) > 100) playedFromMs = ms
        writtenUntilMs = ms + bytes.size / 16
    }

    @After fun tearDown() {
        ShadowAudioRecord.clearSource()
        ShadowAudioTrack.removeAudioDataListener(played)
    }

    @Test fun watchesInSyncAndTheControlsAct() {
        freshSingletons()
        LegalDocs.get(ctx).run { acceptedVersion = version }
        val lib = Library.get(ctx)
        lib.saveIndex("film", filmIndex(film))
        val translation = Uri.fromFile(timedWav(File(ctx.filesDir, "fr.wav"), 60)).toString()
        lib.put(Title("film", "Test film", "", 0, "Original", translation, 0, "French", 60_000))
        lib.put(Title("bad", "Blocked film", "", 0, "", translation, 0, "", 60_000, sourceHashes = listOf("h1")))
        // The blocklist, as cached from the catalog, loads at the next start.
        File(ctx.filesDir, "blocklist.json").writeText("""{"hashes":["h1"]}""")
        feedMicrophone()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.skipIntro()
            tapTitle("Blocked film")
            assertEquals(s(R.string.blocked_title), ShadowToast.getTextOfLatestToast())
            // A refused microphone is refused with its message.
            tapTitle("Test film")
            scenario.onActivity { a ->
                val request = shadowOf(a).lastRequestedPermission
                a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
            }
            assertEquals(s(R.string.mic_denied), ShadowToast.getTextOfLatestToast())

            shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
            ShadowAudioTrack.addAudioDataListener(played)
            tapTitle("Test film")
            service = Robolectric.buildService(SessionService::class.java, shadowOf(ctx).nextStartedService).create().startCommand(0, 1)
            until { CinemaSession.state.value.phase == Phase.PLAYING }
            val lockedAtMs = filmNowMs
            // The translation starts where the film is now, a seek's lead ahead.
            until { playedFromMs >= 0 }
            assertTrue("${playedFromMs - lockedAtMs}", playedFromMs - lockedAtMs in 0..600)
            rule.onNodeWithText(s(R.string.phase_playing)).assertExists()
            assertEquals(s(R.string.msg_locked), notificationText(R.id.message))

            // The notification's pause mutes while the sync runs by itself.
            click(R.id.b_pause)
            until { CinemaSession.state.value.muted && notificationText(R.id.hint) == s(R.string.notif_muted) }
            click(R.id.b_pause)

            rule.onNodeWithText(s(R.string.mismatch)).performClick()
            until { CinemaSession.state.value.phase == Phase.LISTENING }
            rule.onNodeWithText(s(R.string.msg_paused)).assertExists()

            // A drag along the timeline, ending at three quarters of the film, sets the position by hand.
            val clock = rule.onNodeWithText("1:00").performScrollTo().fetchSemanticsNode().boundsInRoot
            val width = rule.onRoot().fetchSemanticsNode().boundsInRoot.width
            rule.onRoot().performTouchInput {
                val y = clock.top - 18.dp.toPx()
                down(Offset(width * 0.2f, y)); moveTo(Offset(width * 0.5f, y)); moveTo(Offset(width * 0.75f, y)); up()
            }
            until { CinemaSession.state.value.manualMode }
            val set = CinemaSession.state.value.filmPositionMs
            assertTrue("$set", set in 40_000L..50_000L)
            rule.onNodeWithText(s(R.string.msg_position_set_by_hand)).assertExists()

            // In manual mode the notification pauses, and a hold button and -5 s seek back.
            click(R.id.b_pause)
            until { CinemaSession.state.value.paused }
            rule.onNodeWithContentDescription(s(R.string.cd_rewind_1)).performScrollTo().performTouchInput { down(center); up() }
            click(R.id.b_m5)
            until { CinemaSession.player!!.positionMs < set - 5_000 }

            rule.onNodeWithText(s(R.string.resume_auto)).performScrollTo().performClick()
            until { !CinemaSession.state.value.manualMode && !CinemaSession.state.value.paused }

            // Settings from the session: the title's offset and the debug line.
            rule.onNodeWithContentDescription(s(R.string.settings)).performClick()
            rule.onNodeWithContentDescription(s(R.string.nudge_later)).performTouchInput { down(center); up() }
            until { lib.get("film")!!.manualOffsetMs == 100L }
            // Two steps earlier: the label shows the offset with its sign.
            repeat(2) { rule.onNodeWithContentDescription(s(R.string.nudge_earlier)).performTouchInput { down(center); up() } }
            until { lib.get("film")!!.manualOffsetMs == -100L }
            rule.onNodeWithText("−" + ctx.getString(R.string.seconds_value, "0.1")).assertExists()
            // A hold that slides off its button is dropped; the next tap moves by its own step only.
            rule.onNodeWithContentDescription(s(R.string.nudge_earlier)).performTouchInput { down(center); moveBy(Offset(0f, 400f)); up() }
            rule.onNodeWithContentDescription(s(R.string.nudge_later)).performTouchInput { down(center); up() }
            until { lib.get("film")!!.manualOffsetMs == 0L }
            rule.onNode(isToggleable()).performScrollTo().performClick()
            rule.onNodeWithText("←").performScrollTo().performClick()
            rule.onNodeWithText("Drift", substring = true).assertExists()

            rule.onNodeWithText(s(R.string.stop)).performClick()
            service.withIntent(shadowOf(ctx).nextStartedService).startCommand(0, 2)
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
            assertEquals(Phase.IDLE, CinemaSession.state.value.phase)
        }
    }

    private fun s(id: Int) = ctx.getString(id)

    private fun tapTitle(name: String) {
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(name))
        rule.onNodeWithText(name).performClick()
    }

    /** Idles the main looper (shadow time) while the microphone and the matcher run in real time. */
    private fun until(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; state ${CinemaSession.state.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        rule.waitForIdle()
    }

    private fun notificationView(id: Int) = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        .getNotification(1).bigContentView.apply(ctx, FrameLayout(ctx)).findViewById<android.view.View>(id)

    private fun notificationText(id: Int) = (notificationView(id) as TextView).text.toString()

    /** Taps a notification button and delivers its intent to the running service. */
    private fun click(id: Int) {
        notificationView(id).performClick()
        service.withIntent(shadowOf(ctx).nextStartedService).startCommand(0, 3)
    }

    /** The microphone hears the film in real time: each read waits until its samples are due. */
    private fun feedMicrophone() {
        var start = 0L
        val from = heard
        val source = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                if (start == 0L) start = System.nanoTime()
                val n = minOf(size, film.size - heard)
                val dueMs = (heard + n - from) / 16L - (System.nanoTime() - start) / 1_000_000
                if (dueMs > 0) Thread.sleep(dueMs)
                film.copyInto(data, offset, heard, heard + n)
                heard += n
                return n
            }
        }
        ShadowAudioRecord.setSourceProvider { _: AudioRecord -> source }
    }
}

/** An 8 kHz mono WAV of [seconds] whose every sample holds its own time in units of 2 ms. */
private fun timedWav(file: File, seconds: Int): File {
    val data = seconds * 16_000
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + data); put("WAVEfmt ".toByteArray())
        putInt(16); putShort(1); putShort(1); putInt(8_000); putInt(16_000); putShort(2); putShort(16)
        put("data".toByteArray()); putInt(data)
    }
    val samples = ByteBuffer.allocate(data).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until data / 2) samples.putShort((i / 16).toShort())
    file.writeBytes(header.array() + samples.array())
    return file
}
