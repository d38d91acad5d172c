package com.calnodor.app

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: a fresh start shows the intro, which hands over by itself at its ceiling, then the consent gate, then the library. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun introHandsOverToConsentThenLibrary() {
        freshSingletons()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitFor(ctx.getString(R.string.slogan))
            rule.mainClock.advanceTimeBy(14_000)
            // The library beneath shows the slogan too: one node is left once the intro is gone.
            rule.waitUntil(10_000) { rule.onAllNodes(hasText(ctx.getString(R.string.slogan))).fetchSemanticsNodes().size == 1 }
            rule.onNodeWithText(ctx.getString(R.string.consent_accept)).performScrollTo().performClick()
            rule.onNodeWithText(ctx.getString(R.string.library_empty)).assertExists()
        }
    }
}
