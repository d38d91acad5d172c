package com.calnodor.app.ui

import android.view.TextureView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.paddingFromBaseline
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.RawResourceDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.calnodor.app.R
import kotlinx.coroutines.delay

// Playback position (ms) at which the slogan starts fading in.
private const val TAG_IN_MS = 7750L

// Slogan's horizontal start and baseline, as fractions of the video frame.
private const val TAG_X = 0.3157f
/**
 * On a 400 dp wide frame (≈150 dp tall), the slogan starts ≈126 dp in, with its baseline ≈127 dp
 * down.
 */
private const val TAG_BASELINE_Y = 0.8439f
// Slogan glyph size as a fraction of the video frame width.
private const val TAG_SIZE = 0.0348f
// Duration of the slogan fade-in.
private const val TAG_FADE_MS = 600f

// Hard ceiling on the intro length.
private const val MAX_INTRO_MS = 13000L

// Static intro-only palette.
private val INK = Color(0xFF140F1F)
private val LILAC = Color(0xFFEFE8FF)

// Aspect ratio of intro.mp4: the slogan sits at TAG_X/TAG_BASELINE_Y of this
// frame, and the video box is laid out at this ratio.
private const val VIDEO_ASPECT = 2.6600986f

/**
 * Short branded open: plays the intro video, then fades out.
 *
 * The video is a TextureView in a box that fills the screen width at the
 * video's own aspect ratio, centred on screen — so the slogan sits
 * proportionally on any device. The slogan is drawn OVER the video at fixed
 * fractions, fading in at TAG_IN_MS. The whole thing cross-fades to [onDone];
 * a tap or back press skips.
 */
@Composable
fun IntroScreen(onDone: () -> Unit) {
    val context = LocalContext.current
    val slogan = stringResource(R.string.slogan)

    var finishing by remember { mutableStateOf(false) }
    // Drives the slogan alpha: at 8050 ms it is (8050 - 7750) / 600 = 0.5; before TAG_IN_MS it
    // clamps to 0, and from 8350 ms on it stays 1.
    var positionMs by remember { mutableLongStateOf(0L) }

    val player = remember {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(RawResourceDataSource.buildRawResourceUri(R.raw.intro)))
            // The intro plays silent.
            volume = 0f
            prepare()
            playWhenReady = true
        }
    }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) finishing = true
            }

            // A playback error ends the intro at once instead of waiting for the MAX_INTRO_MS
            // ceiling.
            override fun onPlayerError(error: PlaybackException) { finishing = true }
        }
        player.addListener(listener)
        // The player belongs to this screen alone and is released when it leaves composition.
        onDispose { player.removeListener(listener); player.release() }
    }

    // Track playback position to drive the slogan fade.
    LaunchedEffect(Unit) {
        // Polled every 40 ms, about 25 updates a second; the loop ends when this screen leaves
        // composition.
        while (true) { positionMs = player.currentPosition; delay(40) }
    }
    // Hard ceiling, independent of when the video signals end.
    LaunchedEffect(Unit) { delay(MAX_INTRO_MS); finishing = true }

    // Single cross-fade to app colour, then hand off.
    val cover = remember { Animatable(0f) }
    LaunchedEffect(finishing) {
        // Keyed on finishing, so repeated skips while already true don't restart it; onDone runs
        // once, after the 300 ms cover fade completes.
        if (finishing) { cover.animateTo(1f, tween(300)); onDone() }
    }
    // Back skips the intro rather than leaving the app.
    BackHandler { finishing = true }

    // Tapping anywhere skips; no indication, so no ripple shows.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(INK)
            .clickable(interactionSource = remember { MutableInteractionSource() },
                indication = null) { finishing = true },
        contentAlignment = Alignment.Center,
    ) {
        // The video, full width at its own aspect ratio.
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .aspectRatio(VIDEO_ASPECT),
        ) {
            // Converts the dp frame width to sp, so on a 400 dp frame the slogan is 400 × 0.0348 ≈
            // 13.9 dp tall, scaling with the video.
            val density = LocalDensity.current
            AndroidView(
                factory = { ctx -> TextureView(ctx).also { player.setVideoTextureView(it) } },
                modifier = Modifier.fillMaxSize(),
            )
            // Slogan over the video, fading in at TAG_IN_MS.
            Text(
                text = slogan,
                modifier = Modifier
                    .offset(x = maxWidth * TAG_X)
                    .paddingFromBaseline(top = maxHeight * TAG_BASELINE_Y)
                    .alpha(((positionMs - TAG_IN_MS) / TAG_FADE_MS).coerceIn(0f, 1f)),
                color = LILAC,
                fontSize = with(density) { (maxWidth * TAG_SIZE).toSp() },
                fontWeight = FontWeight.ExtraBold,
                fontFamily = MaterialTheme.typography.headlineSmall.fontFamily,
                overflow = TextOverflow.Visible,
                softWrap = false,
                maxLines = 1,
            )
        }
        // Cross-fade overlay to dissolve into the app.
        Box(Modifier.fillMaxSize().alpha(cover.value).background(INK))
    }
}
