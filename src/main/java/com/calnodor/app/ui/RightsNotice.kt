/*
 * Shows a full-screen notice that dismisses itself after a six-second linear countdown, or earlier
 * on a tap or back press, and calls the supplied callback at most once. A one-element flag array
 * guards the shared finish lambda, so the countdown effect, the back handler and the click handler
 * cannot each reach onDone. Meanwhile a spring grows the banner and pirate from 0.4 scale, an
 * infinite transition rocks the pirate, and two 3200 ms keyframe transitions swing the sabre and
 * flash two glints. The private Sparkle helper draws the glints and skips them while their scale
 * is zero.
 */
package com.calnodor.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.calnodor.app.R

/** How long the notice shows before it dismisses itself. */
private const val SHOW_MS = 6_000

// Pivot points within the pirate images: the sabre's grip and where the tooth
// and tip glints sit.
private val SABRE_GRIP = TransformOrigin(0.7890625f, 0.77734375f)
/**
 * Each pair is a fraction of the image layer's width and height, so a pivot stays on the same spot
 * of the drawing whatever size the layer is.
 */
private val TOOTH = TransformOrigin(0.546875f, 0.7597656f)
private val TIP = TransformOrigin(0.94140625f, 0.328125f)

/** Shows the rights notice. A tap or a back press skips it; otherwise it
 * dismisses itself after [SHOW_MS]. [onDone] runs only once. */
@Composable
fun RightsNotice(onDone: () -> Unit) {
    // A plain array kept by remember survives recomposition and does not trigger one when flipped,
    // which makes it a flag the timer, back handler and tap can all check.
    val finished = remember { booleanArrayOf(false) }
    // Three callers can race here: the countdown's end, a back press and a tap. Only the first
    // gets through to onDone. For example, a tap at 2 s calls onDone, and if the countdown later
    // completes, its finish call sees the flag and does nothing.
    val finish = {
        if (!finished[0]) {
            finished[0] = true
            onDone()
        }
    }
    // 0 → 1 over SHOW_MS: drives the progress bar and the automatic dismissal.
    val countdown = remember { Animatable(0f) }
    // Starting at 40% size makes the banner and pirate grow in. The low damping ratio of 0.45 lets
    // them overshoot past 1 before settling.
    val pop = remember { Animatable(0.4f) }
    // Keying on Unit runs this once when the notice enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { pop.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 260f)) }
    LaunchedEffect(Unit) {
        // animateTo suspends until the value reaches 1, so finish runs after 6000 ms. If the
        // effect is cancelled because the notice leaves composition first, finish is never reached
        // from here.
        countdown.animateTo(1f, tween(durationMillis = SHOW_MS, easing = LinearEasing))
        finish()
    }

    // Whole-body wiggle, a periodic sabre swing and two glints.
    val transition = rememberInfiniteTransition(label = "wiggle")
    // Reverse mode rocks the pirate between -5 and 5 degrees at 650 ms per sweep, so one full
    // back-and-forth takes 1300 ms.
    val wiggle by transition.animateFloat(
        initialValue = -5f,
        targetValue = 5f,
        animationSpec =
            infiniteRepeatable(
                animation = tween(durationMillis = 650),
                repeatMode = RepeatMode.Reverse
            ),
        label = "tilt"
    )
    // Sabre swing: cut out, overshoot slightly, settle back.
    val swish = rememberInfiniteTransition(label = "swish")
    val sabre by swish.animateFloat(
        initialValue = 0f,
        targetValue = 0f,
        animationSpec =
            infiniteRepeatable(
                animation =
                    keyframes {
                        // The sabre rests at 0 for the first 1760 ms, cuts to -38 degrees by 2080,
                        // swings past to 4 by 2430 and is back at 0 by 2750. It then holds until
                        // the 3200 ms cycle restarts.
                        durationMillis = 3200
                        0f at 1760
                        -38f at 2080
                        4f at 2430
                        0f at 2750
                    }
            ),
        label = "sabre"
    )
    // The two glints flash in and out once per cycle, then rest invisible.
    val glints = rememberInfiniteTransition(label = "glints")
    // This uses the same 3200 ms period as the sabre, so all three animations stay in step. The
    // tooth flashes from 770 to 1280 ms, well before the swing starts.
    val tooth by glints.animateFloat(
        0f,
        0f,
        infiniteRepeatable(keyframes { durationMillis = 3200; 0f at 770; 1f at 960; 0f at 1280 }),
        label = "tooth"
    )
    // The tip flash runs from 2690 to 3199 ms and peaks at 2880, right after the sabre settles.
    // Ending at 3199 leaves it at 0 when the cycle wraps.
    val tip by glints.animateFloat(
        0f,
        0f,
        infiniteRepeatable(keyframes { durationMillis = 3200; 0f at 2690; 1f at 2880; 0f at 3199 }),
        label = "tip"
    )

    // Back skips the notice like a tap.
    BackHandler { finish() }

    // Passing its own interaction source with a null indication removes the ripple while the whole
    // screen stays tappable.
    val interaction = remember { MutableInteractionSource() }
    // The box covers the screen, and the 0.96 alpha background lets a faint trace of the content
    // beneath show through.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background.copy(alpha = 0.96f))
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    onClick = { finish() }
                ),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                stringResource(R.string.muvi_legal),
                modifier =
                    Modifier
                        .graphicsLayer {
                            // Reading pop.value inside graphicsLayer defers the read to the draw
                            // layer, so the spring animates without recomposing the Text.
                            scaleX = pop.value
                            scaleY = pop.value
                        }
                        .background(
                            MaterialTheme.colorScheme.primary,
                            RoundedCornerShape(20.dp)
                        )
                        .padding(horizontal = 18.dp, vertical = 10.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center
            )
            Box(
                modifier =
                    Modifier
                        .size(170.dp)
                        .graphicsLayer {
                            scaleX = pop.value
                            scaleY = pop.value
                            // The tilt applies to the whole 170 dp box, so the body, sabre and
                            // glints rock together about its centre.
                            rotationZ = wiggle
                        },
                contentAlignment = Alignment.TopStart
            ) {
                // Body first, then the sabre drawn over it.
                Image(
                    painter = painterResource(R.drawable.muvi_pirate_body),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize()
                )
                // The sabre is drawn full size over the body. Rotating it about SABRE_GRIP keeps
                // the grip fixed while the blade moves.
                Image(
                    painter = painterResource(R.drawable.muvi_pirate_sabre),
                    contentDescription = null,
                    modifier =
                        Modifier.fillMaxSize().graphicsLayer {
                            transformOrigin = SABRE_GRIP
                            rotationZ = sabre
                        }
                )
                // Sparkles spin in as they grow.
                Sparkle(R.drawable.muvi_pirate_glint_tooth, TOOTH, tooth)
                // The glints are drawn last so they sit on top of the sabre.
                Sparkle(R.drawable.muvi_pirate_glint_tip, TIP, tip)
            }
            Text(
                stringResource(R.string.rights_title),
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.primary,
                textAlign = TextAlign.Center
            )
            Text(
                stringResource(R.string.rights_note),
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center
            )
            // The lambda form reads countdown.value at draw time; at 3000 ms the bar is half full.
            LinearProgressIndicator(
                progress = { countdown.value },
                modifier = Modifier.width(120.dp).padding(top = 8.dp)
            )
            Text(
                stringResource(R.string.tap_to_skip),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.outline
            )
        }
    }
}

@Composable
private fun Sparkle(resId: Int, origin: TransformOrigin, scale: Float) {
    // Returning early at zero keeps each glint out of the layout for most of every cycle, 2690 of
    // the 3200 ms for the tooth.
    if (scale <= 0f) return
    Image(
        painter = painterResource(resId),
        contentDescription = null,
        modifier =
            Modifier.fillMaxSize().graphicsLayer {
                transformOrigin = origin
                scaleX = scale
                scaleY = scale
                // Rotation follows scale, so the glint is turned 90 degrees at full size and 45 at
                // half size, and turns back the same way as it shrinks.
                rotationZ = scale * 90f
            }
    )
}
