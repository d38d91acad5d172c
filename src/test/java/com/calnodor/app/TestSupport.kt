package com.calnodor.app

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calnodor.app.cloud.Blocklist
import com.calnodor.app.data.Library
import com.calnodor.app.legal.LegalDocs
import com.calnodor.app.session.CinemaSession
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertFalse

internal fun ComposeTestRule.waitFor(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** Taps the intro away; the library beneath it shows the slogan too, the intro's is the first. */
internal fun ComposeTestRule.skipIntro() {
    val slogan = hasText(ApplicationProvider.getApplicationContext<Context>().getString(R.string.slogan))
    waitUntil(10_000) { onAllNodes(slogan).fetchSemanticsNodes().isNotEmpty() }
    val shown = onAllNodes(slogan).fetchSemanticsNodes().size
    onAllNodes(slogan).onFirst().performClick()
    waitUntil(10_000) { onAllNodes(slogan).fetchSemanticsNodes().size == shown - 1 }
}

/** Back, as the system gives it once the screen is idle, is refused: the app stays. */
internal fun ComposeTestRule.backIsRefused(scenario: ActivityScenario<MainActivity>) {
    waitForIdle()
    scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); assertFalse(it.isFinishing) }
}

/**
 * The app's singletons keep their first context for the JVM's life: each test starts them afresh, as after
 * a fresh process start (library, legal documents, session, blocklist, the view model factory).
 */
internal fun freshSingletons() {
    listOf(Library::class.java to null, LegalDocs::class.java to null, CinemaSession::class.java to CinemaSession).forEach { (c, o) ->
        c.getDeclaredField(if (o == null) "instance" else "library").apply { isAccessible = true }.set(o, null)
    }
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    Blocklist::class.java.getDeclaredField("started").apply { isAccessible = true }.setBoolean(null, false)
    (Blocklist.hashes as MutableStateFlow).value = emptySet()
}
