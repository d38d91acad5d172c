/*
 * Draws a tappable pill-shaped button with an icon and a hint line beneath it. YumButton stacks a
 * fixed darker layer under a lighter clickable layer, and moves the lighter one down while its
 * interaction source reports a press. YumIcon draws icon paths that are parsed once when the file
 * loads, scaling them from a 24-unit grid to the requested size. Two of its strokes pulse through
 * one shared infinite transition unless the system animator scale is zero.
 */
package com.calnodor.app.ui

import android.provider.Settings
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Violet = Color(0xFF9B6BFF)
private val Ink = Color(0xFF140F1F)
private val Purple = Color(0xFF5B2BC6)
private val Mist = Color(0xFFCFC8DE)
/**
 * Serves as both the extra height reserved below the face and the distance the face moves when
 * pressed, so a pressed face lands exactly on the darker layer. For example, the outer box is 60dp
 * tall and both layers then span 4dp to 60dp.
 */
private val ShadowDepth = 4.dp

// Icon paths in a 24x24 viewport.
private val Frame = PathParser()
    .parsePathString("M12.5,5H19.5A2.5,2.5 0 0,1 22,7.5V16.5A2.5,2.5 0 0,1 19.5,19H12.5A2.5,2.5 0 0,1 10,16.5V7.5A2.5,2.5 0 0,1 12.5,5Z")
    .toPath()
/**
 * Each path is built once at file load and shared by every composition; drawing only reads them.
 */
private val Perforation = PathParser().parsePathString("M13,5V19M19,5V19").toPath()
private val Play = PathParser().parsePathString("M14.6,9.8L17.6,12L14.6,14.2Z").toPath()
private val ArcSmall = PathParser().parsePathString("M3.6,9.6A4,4 0 0,1 3.6,14.4").toPath()
private val ArcBig = PathParser().parsePathString("M5.6,6.9A7.5,7.5 0 0,1 5.6,17.1").toPath()

// Violet pill button resting above an offset shadow; it sinks onto the shadow while pressed.
@Composable
fun YumButton(
    label: String,
    hint: String,
    onClick: () -> Unit,
) {
    // Remembered so the same instance feeds both clickable and collectIsPressedAsState; a new one
    // on each recomposition would drop the pressed state.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Unpressed gives 0dp, so the face sits at the top and 4dp of the darker layer shows below it.
    val shadowOffset = if (pressed) ShadowDepth else 0.dp
    // Fifty percent corners on a 56dp height give a 28dp radius, which makes fully round ends.
    val shape = RoundedCornerShape(50)
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.fillMaxWidth().height(56.dp + ShadowDepth)) {
            // Declared first so the Box draws it beneath the Row.
            Box(Modifier.fillMaxWidth().height(56.dp).offset(y = ShadowDepth).clip(shape).background(Purple))
            // offset comes before clip, background and clickable, so the shape, colour and touch
            // area all move together. No indication is drawn because the downward movement is the
            // press feedback.
            Row(
                Modifier.fillMaxWidth().height(56.dp).offset(y = shadowOffset).clip(shape).background(Violet)
                    .clickable(interaction, indication = null, role = Role.Button, onClick = onClick)
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                YumIcon(Ink, 26.dp); Spacer(Modifier.width(10.dp))
                Text(label, color = Ink, maxLines = 1, style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.ExtraBold))
            }
        }
        Text(hint, color = Mist, style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.5.sp), modifier = Modifier.padding(top = 6.dp), textAlign = TextAlign.Center)
    }
}

// The two sound waves pulse in alpha; the second wave starts 250ms later so they don't
// blink in unison. With system animations turned off the waves stay fully opaque.
@Composable
fun YumIcon(color: Color, size: Dp) {
    val context = LocalContext.current
    // Read once, when the composable enters composition, so a change to the setting while it is
    // shown takes effect only after it is composed again. A missing setting counts as 1f, which
    // means enabled.
    val animationsEnabled = remember { Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f }
    val infinite = rememberInfiniteTransition(label = "yum")
    val pulse1 by infinite.animateFloat(0.35f, 1f, infiniteRepeatable(tween(800, easing = LinearEasing), RepeatMode.Reverse), label = "small")
    // Both pulses move between 0.35 and 1 over 800ms in each direction, so a full cycle takes
    // 1600ms.
    val pulse2 by infinite.animateFloat(0.35f, 1f, infiniteRepeatable(tween(800, easing = LinearEasing), RepeatMode.Reverse, StartOffset(250)), label = "big")
    Canvas(Modifier.size(size)) {
        // At 26dp and density 2 the canvas is 52px, so unit is about 2.17, and a stroke width of
        // 2f becomes about 4.3px because the scale also applies to strokes.
        val unit = this.size.minDimension / 24f
        // Pivoting at Offset.Zero keeps the scaled grid anchored at the top-left corner. On a
        // canvas that is not square, minDimension keeps the icon within the shorter side.
        withTransform({ scale(unit, unit, Offset.Zero) }) {
            val stroke = Stroke(width = 2f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            drawPath(Frame, color, style = stroke)
            val dot = Stroke(width = 1.5f, cap = StrokeCap.Butt, join = StrokeJoin.Miter)
            drawPath(Perforation, color.copy(alpha = 0.55f), style = dot)
            // With no style given the triangle is filled, not stroked.
            drawPath(Play, color)
            drawPath(ArcSmall, color.copy(alpha = if (animationsEnabled) pulse1 else 1f), style = stroke)
            drawPath(ArcBig, color.copy(alpha = if (animationsEnabled) pulse2 else 1f), style = stroke)
        }
    }
}
