/*
 * Drives the app through settings opened from the library and checks that three choices persist
 * across a restart. The test first marks the current legal version as accepted, opens settings and
 * changes the sync step, the delay and the toggle, then asserts them. It then drops the in-memory
 * singletons and launches again, and the same assertions must now hold from stored state alone.
 */
package com.calnodor.app.session

import android.content.Context
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calnodor.app.MainActivity
import com.calnodor.app.R
import com.calnodor.app.freshSingletons
import com.calnodor.app.legal.LegalDocs
import com.calnodor.app.skipIntro
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 7: settings opened from the library change the sync step, the headphone delay and the debug line, and keep them across starts. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun settingsChangeWhatTheyNameAndSurviveARestart() {
        freshSingletons()
        // Accepting the current version up front keeps the consent gate from covering the library.
        LegalDocs.get(ctx).run { acceptedVersion = version }
        openSettings {
            rule.onNodeWithText(s(R.string.sync_5)).performClick()
            // The delay moves by 50 ms a tap and never goes below zero.
            rule.onNodeWithText("−50 ms").performScrollTo().performClick()
            // The expected 100 ms only comes out because the first −50 stops at zero: three +50
            // taps then reach 150, and the last −50 leaves 100.
            repeat(3) { rule.onNodeWithText("+50 ms").performScrollTo().performClick() }
            rule.onNodeWithText("−50 ms").performScrollTo().performClick()
            // onNode needs exactly one match, so the settings screen must hold a single toggleable
            // node.
            rule.onNode(isToggleable()).performScrollTo().performClick()
            assertShown()
        }
        // Clearing the singletons again means the second launch can only see the values that were
        // written to storage.
        freshSingletons()
        openSettings { assertShown() }
    }

    /**
     * use closes the scenario once check has run, so each call is a separate app start.
     */
    private fun openSettings(check: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        rule.skipIntro()
        rule.onNodeWithContentDescription(s(R.string.settings)).performClick()
        check()
    }

    private fun assertShown() {
        rule.onNodeWithText(s(R.string.sync_5)).assertIsSelected()
        rule.onNodeWithText(ctx.getString(R.string.latency_title, 100)).assertExists()
        // A toggleable node still on after the restart shows that the switch state was stored.
        rule.onNode(isToggleable()).assertIsOn()
    }

    private fun s(id: Int) = ctx.getString(id)
}
