package com.calnodor.app.ui

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.media.AudioRecord
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.calnodor.app.MainActivity
import com.calnodor.app.R
import com.calnodor.app.backIsRefused
import com.calnodor.app.skipIntro
import com.calnodor.app.waitFor
import com.calnodor.core.filmPcm
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAudioRecord

/**
 * Job 9: the microphone, allowed at Yum's own request, hears a sound of the film's kind that plays no 10 s of it (not found), then the film:
 * it is found at about the heard position, and its track, downloaded with back refused, starts once the notification permission is allowed.
 */
@RunWith(RobolectricTestRunner::class)
class YumJobTest : CatalogJobTest() {
    @Test fun unknownSoundIsNotFoundThenTheFilmIsFoundAndItsTrackStarts() {
        val (version, track) = uploadFilm(ctx, tmp)
        val film = filmPcm(FILM_SECONDS)
        // The film's tones re-cut, 2 s pieces in reverse order: every 10 s of it meets the film at several offsets
        // alike, well over the catalog's least score, and at none that stands clear.
        val remix = (FILM_SECONDS / 2 - 1 downTo 0).flatMap { film.slice(it * 32_000 until (it + 1) * 32_000) }.toShortArray()
        // The first recording hears the re-cut without end; the next one 12 s of the film from 1:00 on.
        val sources = mutableMapOf<AudioRecord, ShadowAudioRecord.AudioRecordSource>()
        ShadowAudioRecord.setSourceProvider { record ->
            sources.getOrPut(record) {
                if (sources.isEmpty()) heard { remix[it % remix.size] }
                else heard { film.getOrNull(60 * 16_000 + it) }
            }
        }
        val held = holdAudio(track)
        shadowOf(ctx as Application).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.skipIntro()
            rule.onNodeWithText(ctx.getString(R.string.yum_button)).performClick()
            scenario.allow(Manifest.permission.RECORD_AUDIO)
            rule.waitUntil(60_000) { rule.onAllNodes(hasText(ctx.getString(R.string.yum_not_found))).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText(ctx.getString(R.string.yum_again)).performClick()
            rule.waitFor("French dub")
            // Found at the end of the first 8 s sent or a little later: 1:08 and on.
            val found = rule.onNode(hasText(ctx.getString(R.string.yum_found_at, ""), substring = true))
                .fetchSemanticsNode().config[SemanticsProperties.Text].single().text
            val (min, sec) = found.substringAfterLast(' ').split(':').map { it.toInt() }
            assertTrue(found, min * 60 + sec in 68..80)
            rule.onNodeWithText("French dub").performClick()
            rule.backIsRefused(scenario)
            held.countDown()
            scenario.allow(Manifest.permission.POST_NOTIFICATIONS)
            rule.waitForSession(ctx, "cloud-v${version.id}-t${track.id}")
        }
    }

    /** Waits until the app asks for [permission] alone, then allows it as the user would. */
    private fun ActivityScenario<MainActivity>.allow(permission: String) {
        var request: ShadowActivity.PermissionsRequest? = null
        rule.waitUntil(20_000) {
            onActivity { request = shadowOf(it).lastRequestedPermission }
            request?.requestedPermissions?.toList() == listOf(permission)
        }
        shadowOf(ctx as Application).grantPermissions(permission)
        onActivity { it.onRequestPermissionsResult(request!!.requestCode, arrayOf(permission), intArrayOf(PackageManager.PERMISSION_GRANTED)) }
    }

    /** A microphone at four times real speed, sample by sample from [sample] until it gives null. */
    private fun heard(sample: (Int) -> Short?) = object : ShadowAudioRecord.AudioRecordSource {
        var at = 0

        override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
            Thread.sleep(size / 64L)
            var n = 0
            while (n < size) {
                data[offset + n] = sample(at) ?: break
                n++
                at++
            }
            return n
        }
    }
}
