/*
 * Runs a first start from the intro through the consent gate and its documents to the empty
 * library, then starts the app again. The first launch opens the terms and follows a link inside
 * that text to the privacy policy. It goes back with the system back action and accepts. The
 * second launch reuses the singletons left by the first, so the gate must stay away without being
 * accepted again. clickLink finds where a link's text is drawn, so the tap lands on the link
 * inside plain text rather than on a separate node.
 */
package com.calnodor.app.ui

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calnodor.app.MainActivity
import com.calnodor.app.R
import com.calnodor.app.freshSingletons
import com.calnodor.app.skipIntro
import com.calnodor.app.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Jobs 1 and 2 at first start (native graphics, so that text layout places the link where it is drawn): intro, consent gate with its documents, library; accepted once, not shown again. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LegalJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun introThenConsentGateWithDocumentsThenLibrary() {
        freshSingletons()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitFor(ctx.getString(R.string.slogan))
            rule.skipIntro()
            rule.onNodeWithText(ctx.getString(R.string.consent_title)).assertExists()
            rule.onNodeWithText("Terms of use →").performClick()
            // The privacy policy is reached through a link in the terms text, not from the gate
            // itself.
            clickLink("How we handle your data", "Privacy policy")
            rule.waitFor("Microphone audio", substring = true)
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // Waiting until no node contains the phrase confirms that back closed the document and
            // not the whole gate.
            rule.waitUntil { rule.onAllNodes(hasText("Microphone audio", true)).fetchSemanticsNodes().isEmpty() }
            rule.onNodeWithText(ctx.getString(R.string.consent_accept)).performScrollTo().performClick()
            rule.onNodeWithText(ctx.getString(R.string.consent_title)).assertDoesNotExist()
            rule.onNodeWithText(ctx.getString(R.string.library_empty)).assertExists()
        }
        // No freshSingletons here, so acceptance carries over from the first launch in this
        // process.
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.skipIntro()
            rule.onNodeWithText(ctx.getString(R.string.consent_title)).assertDoesNotExist()
            rule.onNodeWithText(ctx.getString(R.string.library_empty)).assertExists()
        }
    }

    /** Taps [link] inside the document text that contains [inText]. */
    private fun clickLink(inText: String, link: String) {
        val node = rule.onNodeWithText(inText, substring = true)
        val layouts = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult action fills the list with the node's current layout, which
        // gives character positions.
        node.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        // The box of the link's first character is used, at its first occurrence in the laid-out
        // text.
        val box = layouts[0].getBoundingBox(layouts[0].layoutInput.text.text.indexOf(link))
        node.performTouchInput { click(Offset(box.center.x, box.center.y)) }
    }
}
