/*
 * Renders the playback session screen from a SessionState and sends every user action out through
 * callbacks, keeping only short-lived UI state of its own. SessionScreen stacks a header, a
 * scrolling middle (mascot, phase text, Timeline, manual transport, track chips) and fixed
 * Mismatch and Stop buttons. Timeline owns the drag state: the timelineDrag modifier turns touches
 * into TimelineDrag values. Those values feed the bar, the Loupe, the PullHint and a muted
 * ExoPlayer preview, which either scrubs to the dragged time or follows the film clock. HoldButton
 * and heldStep give the offset and transport buttons an accelerating autorepeat. The ticks are
 * summed locally and committed as one callback on release.
 */
package com.calnodor.app.ui

import android.graphics.BitmapFactory
import android.net.Uri
import android.view.TextureView
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Popup
import androidx.media3.common.MediaItem
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import com.calnodor.app.R
import com.calnodor.app.media.Thumbnails
import com.calnodor.app.session.Mood
import com.calnodor.app.session.Phase
import com.calnodor.app.session.SessionState
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Vertical distance the finger must be pulled below its touch-down point to reach each finer zoom
 * level in timelineDrag.
 */
private val PULL_STEP = 56.dp

/** Autorepeat pace of the hold buttons (both nudging and seeking). */
const val HOLD_REPEAT_MS = 100L

/** Delay before a held press starts repeating. */
const val HOLD_START_MS = 400L

/** Tick from which a held step is [HOLD_FAST] times the base. */
private const val HOLD_RAMP_FAST = 12

/** Tick from which a held step is [HOLD_FASTER] times the base. */
private const val HOLD_RAMP_FASTER = 32

/** Multiplier for the first ramp (5x). */
private const val HOLD_FAST = 5

/** Multiplier for the final ramp (20x). */
private const val HOLD_FASTER = 20

/** How long a drag must stand still before the loupe stops showing thumbnails. */
private const val THUMBNAIL_UNTIL_REST_MS = 250L

/**
 * Stateless except for the saveable showFilm flag. It is kept here rather than in Timeline so the
 * mascot in this column can hide while Timeline shows the film.
 */
@Composable
fun SessionScreen(
    state: SessionState,
    onNudge: (Long) -> Unit,
    onMismatch: () -> Unit,
    onStop: () -> Unit,
    onTrack: (Int) -> Unit,
    onSettings: () -> Unit,
    onSetPosition: (Long) -> Unit,
    onResumeAuto: () -> Unit,
    onTogglePause: () -> Unit,
    onSeekBy: (Long) -> Unit,
) {
    // Outer column with 16 dp padding and 14 dp gaps: header, scrolling middle, fixed buttons,
    // then the optional debug line.
    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The title takes whatever width the settings icon leaves and wraps to at most two lines.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(state.titleName, Modifier.weight(1f), maxLines = 2, style = MaterialTheme.typography.titleLarge)
            IconButton(onClick = onSettings) {
                Icon(Icons.Default.Settings, contentDescription = stringResource(R.string.settings))
            }
        }

        // Everything above the buttons scrolls, so the buttons always stay in view.
        val showFilm = rememberSaveable { mutableStateOf(false) }
        // Weight 1 gives this column all the height the header and button row leave over, and it
        // scrolls inside that height.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
        // The mascot gives way to the film preview while the film is shown.
        if (!showFilm.value || (state.phase != Phase.PLAYING && state.phase != Phase.LISTENING)) {
            // The when is an expression with no else branch, so it must cover every Mood case for
            // this to compile.
            Image(
                painter = painterResource(
                    when (state.mood) {
                        Mood.LISTEN -> R.drawable.muvi_listen
                        Mood.JOY -> R.drawable.muvi_joy
                        Mood.SLEEPY -> R.drawable.muvi_sleepy
                        Mood.WOW -> R.drawable.muvi_wow
                    },
                ),
                contentDescription = null,
                Modifier.size(120.dp),
            )
        }

        // Only the error phase uses the error color; every other phase uses primary.
        Text(
            when (state.phase) {
                Phase.IDLE -> stringResource(R.string.phase_idle)
                Phase.PREPARING -> stringResource(R.string.phase_preparing)
                Phase.LISTENING -> stringResource(R.string.phase_listening)
                Phase.PLAYING -> stringResource(R.string.phase_playing)
                Phase.ERROR -> stringResource(R.string.phase_error)
            },
            style = MaterialTheme.typography.headlineMedium,
            color = if (state.phase == Phase.ERROR) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
            textAlign = TextAlign.Center,
        )
        Text(state.message, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)

        // Timeline gets showFilm as a value plus a setter, so it can force the film on in manual
        // mode and later restore the user's earlier choice.
        Timeline(
            state = state,
            showFilm = showFilm.value,
            onShowFilm = { showFilm.value = it },
            onSetPosition = onSetPosition,
            onResumeAuto = onResumeAuto,
        )

        // Manual mode brings its own transport controls.
        if (state.manualMode) {
            TransportControls(state, onSeekBy, onTogglePause)
        }

        // One track needs no picker, so chips appear only for two or more.
        if (state.tracks.size > 1) TrackRow(state, onTrack)
        }

        // Equal weights split the width evenly between the two buttons.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(onClick = onMismatch, modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.mismatch))
            }
            Button(onClick = onStop, modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.stop))
            }
        }

        // A null lastDriftMs shows as a dash; otherwise toInt truncates it to whole milliseconds.
        if (state.showDebug) {
            val drift = state.lastDriftMs?.let { stringResource(R.string.ms_value, it.toInt()) }
            Text(
                stringResource(R.string.debug_line, drift ?: "—", state.lastScore, state.misses),
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/** Button that fires on press and keeps repeating while held. */
@Composable
fun HoldButton(
    onTick: (Int) -> Unit,
    onRelease: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Press handling runs in this composition-bound scope, so a repeater still running when the
    // button leaves composition is cancelled along with it.
    val scope = rememberCoroutineScope()
    // pointerInput is keyed on Unit and never restarts, so the handlers are read through updated
    // state to reach the latest lambdas passed in.
    val latestTick = rememberUpdatedState(onTick)
    val latestRelease = rememberUpdatedState(onRelease)
    Surface(
        shape = CircleShape,
        color = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.primary,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        modifier = modifier.size(56.dp).pointerInput(Unit) {
            // Timing: tick 0 fires at once and tick 1 after 500 ms (start delay plus one repeat).
            // Ticks then come every 100 ms, so tick 12 arrives at 1.6 s and tick 32 at 3.6 s.
            detectTapGestures(
                onPress = {
                    scope.launch {
                        var tick = 0
                        latestTick.value(tick)
                        val repeater = launch {
                            delay(HOLD_START_MS)
                            while (true) {
                                delay(HOLD_REPEAT_MS)
                                tick += 1
                                latestTick.value(tick)
                            }
                        }
                        // tryAwaitRelease is true on a real lift and false when the gesture is
                        // cancelled; only a real lift reaches onRelease.
                        val released = tryAwaitRelease()
                        // The repeater is cancelled before onRelease runs, so no tick can land
                        // after the commit.
                        repeater.cancel()
                        if (released) latestRelease.value()
                    }
                },
            )
        },
    ) {
        Box(contentAlignment = Alignment.Center) { content() }
    }
}

/**
 * The label shows state.manualOffsetMs plus holdNet. After release, holdNet is zero again, so the
 * label shows whatever offset state then carries.
 */
@Composable
fun OffsetControls(
    state: SessionState,
    onNudge: (Long) -> Unit,
) {
    // Pending shift of the press in progress, committed as one step on release.
    val holdNet = remember { mutableLongStateOf(0L) }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(R.string.translation_shift), style = MaterialTheme.typography.titleSmall)
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // Each tick moves the pending shift earlier by heldStep(100, tick); a press starts from
            // zero, so a cancelled one, which delivers no release, is dropped. The label shows
            // the committed offset plus the pending part, highlighted while that part is nonzero.
            HoldButton(
                onTick = { tick -> if (tick == 0) holdNet.longValue = 0; holdNet.longValue -= heldStep(100, tick) },
                onRelease = { onNudge(holdNet.longValue); holdNet.longValue = 0 },
            ) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = stringResource(R.string.nudge_earlier)) }
            // seconds adds a sign and one decimal, so a pending −300 on a zero offset shows −0.3
            // in primary.
            Text(
                seconds(state.manualOffsetMs + holdNet.longValue),
                color = if (holdNet.longValue != 0L) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.headlineSmall,
            )
            // Holding about 2 s gives ticks 0 to 16: twelve of 100 ms and five of 500 ms. onNudge
            // therefore receives +3700, previewed as +3.7 on a zero offset.
            HoldButton(
                onTick = { tick -> if (tick == 0) holdNet.longValue = 0; holdNet.longValue += heldStep(100, tick) },
                onRelease = { onNudge(holdNet.longValue); holdNet.longValue = 0 },
            ) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = stringResource(R.string.nudge_later)) }
        }
        Text(
            stringResource(R.string.nudge_hint),
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
    }
}

// Manual-mode transport: the hold buttons seek back and forward, the middle
// button toggles pause.
@Composable
private fun TransportControls(
    state: SessionState,
    onSeekBy: (Long) -> Unit,
    onTogglePause: () -> Unit,
) {
    // Pending seek of the current press in milliseconds, shared by both seek buttons and previewed
    // under them.
    val holdNet = remember { mutableLongStateOf(0L) }
    // Commit the pending leap as one seek.
    fun commit() {
        // A zero total makes no onSeekBy call. The pending value is cleared either way, so the
        // line below falls back to the hint.
        if (holdNet.longValue != 0L) onSeekBy(holdNet.longValue)
        holdNet.longValue = 0L
    }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // One second per tick, more on longer holds; a press starts from zero.
            HoldButton(
                onTick = { tick -> if (tick == 0) holdNet.longValue = 0; holdNet.longValue -= heldStep(1000, tick) },
                onRelease = ::commit,
            ) { Icon(painterResource(R.drawable.ic_ctrl_back_1), contentDescription = stringResource(R.string.cd_rewind_1)) }
            // The icon shows what a tap will do: play while paused, pause while playing.
            FilledIconButton(
                onClick = onTogglePause,
                modifier = Modifier.size(64.dp),
            ) {
                Icon(
                    painterResource(if (state.paused) R.drawable.ic_ctrl_play else R.drawable.ic_ctrl_pause),
                    contentDescription = null,
                    modifier = Modifier.size(30.dp),
                )
            }
            // Holding 3 s gives ticks 0 to 26: twelve of one second and fifteen of five seconds, a
            // pending leap of +87 s.
            HoldButton(
                onTick = { tick -> if (tick == 0) holdNet.longValue = 0; holdNet.longValue += heldStep(1000, tick) },
                onRelease = ::commit,
            ) { Icon(painterResource(R.drawable.ic_ctrl_fwd_1), contentDescription = stringResource(R.string.cd_forward_1)) }
        }
        // The target is clamped to 0..durationMs, so rewinding 30 s from 0:10 previews 0:00 while
        // the shift still reads −30.0.
        val preview = holdNet.longValue
        Text(
            if (preview != 0L)
                clock((state.filmPositionMs + preview).coerceIn(0L, state.durationMs)) + "  (" + seconds(preview) + ")"
            else stringResource(R.string.transport_hint),
            color = if (preview != 0L) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Holds the drag state and the preview player; all other data comes from state. A chosen position
 * leaves through onSetPosition only when a drag ends.
 */
@Composable
private fun Timeline(
    state: SessionState,
    showFilm: Boolean,
    onShowFilm: (Boolean) -> Unit,
    onSetPosition: (Long) -> Unit,
    onResumeAuto: () -> Unit,
) {
    // A floor of 1 keeps the bar's fraction from dividing by zero while the duration is still
    // zero.
    val duration = state.durationMs.coerceAtLeast(1L)
    val hasFilm = state.phase == Phase.PLAYING
    val engaged = hasFilm || state.phase == Phase.LISTENING
    val drag = remember { mutableStateOf<TimelineDrag?>(null) }
    // Priority: the dragged value, else the film position once PLAYING, else null. Null hides the
    // progress and shows a dash as the time.
    val showing = drag.value?.valueMs ?: if (hasFilm) state.filmPositionMs else null

    // Manual mode always shows the film; the earlier choice is restored when it ends.
    val rememberedShow = rememberSaveable { mutableStateOf<Boolean?>(null) }
    // Entering manual mode saves the current choice only if nothing is saved yet. A relaunch with
    // manualMode still true, as after recreation, thus keeps the original choice instead of the
    // forced true. Leaving restores and clears it; a first run with manualMode false finds null
    // and changes nothing.
    LaunchedEffect(state.manualMode) {
        if (state.manualMode) {
            if (rememberedShow.value == null) rememberedShow.value = showFilm
            onShowFilm(true)
        } else {
            rememberedShow.value?.let(onShowFilm)
            rememberedShow.value = null
        }
    }

    // While LISTENING, the film plays only in manual mode. The player exists while dragging or
    // playing, and rememberPreviewPlayer keys on enabled. A drag over a stopped film therefore
    // builds a fresh player and releases it when the drag ends.
    val filmVisible = showFilm && engaged
    // The film plays along once synced, or in manual mode.
    val filmPlaying = filmVisible && (hasFilm || state.manualMode)
    // The preview player also serves scrubbing while dragging.
    val player = rememberPreviewPlayer(state.movieUri, enabled = drag.value != null || filmPlaying)
    // Changes on every drag update and is null outside a drag; the effects below key on it.
    val dragKey = drag.value?.valueMs
    val latestDragKey = rememberUpdatedState(dragKey)
    // Read through updated state so the sync loop sees current values without restarting on every
    // position change.
    val latestFilmPos = rememberUpdatedState(state.filmPositionMs)
    val latestPaused = rememberUpdatedState(state.paused)
    val dragging = drag.value != null
    // Scrubbing mode is on for the drag's length and off after it. Playback resumes only through
    // the sync loop, which restarts when the drag ends.
    LaunchedEffect(player, dragging) {
        if (player != null) {
            if (dragging) {
                // While dragging, the preview stands still in scrubbing mode.
                player.playWhenReady = false
                player.setScrubbingModeEnabled(true)
            } else {
                player.setScrubbingModeEnabled(false)
            }
        }
    }
    // Each drag update seeks the preview to the dragged value; a null key seeks nothing.
    LaunchedEffect(player, dragKey) { dragKey?.let { player?.seekTo(it) } }

    // A level-0 drag shows thumbnails until it has rested for THUMBNAIL_UNTIL_REST_MS.
    val rested = remember { mutableStateOf(false) }
    // Every dragKey change, including the end of the drag, resets rested and restarts the timer,
    // cancelling the previous one. rested turns true only after the value has held still for 250
    // ms.
    LaunchedEffect(dragKey) {
        rested.value = false
        delay(THUMBNAIL_UNTIL_REST_MS)
        rested.value = true
    }
    // Only the coarsest level uses thumbnails; finer levels always show the scrubbed video in the
    // loupe.
    val thumbnailMode = drag.value?.level == 0 && !rested.value

    val noDrag = drag.value == null
    // Outside a drag, the preview follows the film clock and re-seeks when it drifts.
    LaunchedEffect(player, filmPlaying, noDrag) {
        if (player == null || !filmPlaying || drag.value != null) return@LaunchedEffect
        player.setSeekParameters(SeekParameters.DEFAULT)
        player.playWhenReady = !latestPaused.value
        while (true) {
            val position = latestFilmPos.value
            player.playWhenReady = !latestPaused.value
            // Drift tolerance is 400 ms, checked once a second. With the film at 10,500 and the
            // preview at 10,000, the gap of 500 causes a seek; with the film at 10,300 the preview
            // keeps playing.
            if (abs(player.currentPosition - position) > 400) player.seekTo(position)
            delay(1_000)
        }
    }

    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // The film preview sits above the timeline bar.
        if (filmVisible) {
            val filmModifier = Modifier
                .fillMaxWidth(0.7f)
                .padding(bottom = 6.dp)
            // During a drag the picture goes to the loupe's VideoFrame, so this spot shows a black
            // 16:9 box; the same box stands in while no player exists.
            if (player != null && drag.value == null) {
                VideoFrame(player, filmModifier)
            } else {
                Box(
                    filmModifier.aspectRatio(16f / 9f).background(Color.Black),
                    contentAlignment = Alignment.Center,
                ) {
                    // The waiting text appears only while the film cannot play yet and no drag is
                    // running.
                    if (!filmPlaying && drag.value == null) {
                        Text(
                            stringResource(R.string.film_after_lock),
                            Modifier.padding(12.dp),
                            color = Color.White,
                            style = MaterialTheme.typography.bodySmall,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }

        // The 36 dp bar alone sets this Box's height. The Loupe popup sits 44 dp up from its
        // bottom and the PullHint 44 dp down from its top, each 8 dp clear of the bar.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // timelineDrag reports each update into drag and the final value to onSetPosition; it
            // is inert outside LISTENING and PLAYING.
            TimelineBar(
                fraction = showing?.let { it.toFloat() / duration } ?: 0f,
                showProgress = showing != null,
                dragging = drag.value != null,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(36.dp)
                    .timelineDrag(
                        enabled = engaged,
                        durationMs = state.durationMs,
                        onDrag = { drag.value = it },
                        onSet = onSetPosition,
                    ),
            )
            // Both popups exist only while a drag is in progress.
            drag.value?.let { dr ->
                Loupe(dr, player, state.titleId.orEmpty(), thumbnailMode = thumbnailMode)
                PullHint(dr)
            }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            Text(
                showing?.let { clock(it) } ?: "—:—",
                style = MaterialTheme.typography.titleMedium,
                color = if (drag.value != null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.weight(1f))
            // The toggle is hidden without movieUri, since there is no film to show. The second
            // spacer keeps the toggle centred between the two times.
            if (engaged && state.movieUri != null) {
                TextButton(
                    onClick = { onShowFilm(!showFilm) },
                    contentPadding = PaddingValues(horizontal = 8.dp),
                ) {
                    Text(
                        stringResource(if (showFilm) R.string.hide_film else R.string.show_film),
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                Spacer(Modifier.weight(1f))
            }
            Text(
                clock(state.durationMs),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.outline,
            )
        }
        if (state.manualMode) {
            Text(
                stringResource(R.string.manual_hint),
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
            Button(onClick = onResumeAuto, modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
                Text(stringResource(R.string.resume_auto))
            }
        } else {
            Text(
                when {
                    hasFilm && state.secondsSinceSync != null -> {
                        val s = state.secondsSinceSync!!
                        when {
                            // secondsSinceSync is in whole seconds: under 5 reads as just synced,
                            // under 60 as seconds, otherwise as whole minutes, so 125 gives 2.
                            s < 5 -> stringResource(R.string.synced_now)
                            s < 60 -> stringResource(R.string.synced_s_ago, s)
                            else -> stringResource(R.string.synced_min_ago, s / 60)
                        }
                    }
                    else -> stringResource(R.string.timeline_searching)
                },
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall,
            )
            // The drag hint shows only while LISTENING in automatic mode, where a drag sets the
            // position by hand.
            if (!hasFilm && engaged) {
                Text(
                    stringResource(R.string.drag_hint),
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Silent video-only preview of the movie, or null while [uri] is missing or
 * [enabled] is false.
 */
@Composable
private fun rememberPreviewPlayer(uri: String?, enabled: Boolean): ExoPlayer? {
    val context = LocalContext.current
    // Keyed on uri and enabled, so any change of either builds a new player, or null; the
    // DisposableEffect below releases the previous one.
    val player = remember(uri, enabled) {
        if (uri == null || !enabled) return@remember null
        // The audio track type is disabled in track selection and the volume is also set to zero.
        ExoPlayer.Builder(context).build().apply {
            // Video only, muted.
            trackSelectionParameters = trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build()
            volume = 0f
            setMediaItem(MediaItem.fromUri(Uri.parse(uri)))
            // prepare starts loading at once, but playWhenReady keeps ExoPlayer's default of false
            // until Timeline's effects set it.
            prepare()
        }
    }
    // Keyed on the player instance, so release runs both when the key changes and when this leaves
    // composition.
    DisposableEffect(player) { onDispose { player?.release() } }
    return player
}

/** 16:9 frame showing the player's video. */
@Composable
private fun VideoFrame(player: ExoPlayer, modifier: Modifier) {
    // The TextureView is bound when created and unbound in onRelease, so the player stops drawing
    // into a view that is gone.
    AndroidView(
        { ctx -> TextureView(ctx).also { player.setVideoTextureView(it) } },
        modifier.aspectRatio(16f / 9f).background(Color.Black),
        onRelease = { view -> player.clearVideoTextureView(view) },
    )
}

/**
 * Zoom spans, coarse to fine: the whole movie, then 10 minutes and 1 minute
 * where shorter than the movie.
 */
private fun zoomSpans(durationMs: Long): List<Long> =
    listOf(durationMs) + listOf(10 * 60_000L, 60_000L).filter { it < durationMs }

/** Bouncing hint above a drag that has finer levels. */
@Composable
private fun PullHint(drag: TimelineDrag) {
    // With a single span there is nothing to zoom into, so no hint appears.
    if (drag.maxLevel == 0) return
    val transition = rememberInfiniteTransition(label = "pull")
    val bounce by transition.animateFloat(
        0f, 1f, animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
        label = "bounce",
    )
    Popup(alignment = Alignment.TopCenter, offset = IntOffset(0, with(LocalDensity.current) { 44.dp.roundToPx() })) {
        Card {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // At the finest level the text asks to push up instead; the arrow keeps bouncing
                // in both cases.
                Text(if (drag.level < drag.maxLevel) "pull down for more detail" else "push up for less detail")
                Text("↓", Modifier.graphicsLayer { translationY = bounce * 10 })
            }
        }
    }
}

/** Drag along the bar to pick a position; pulling down zooms into finer spans. */
private fun Modifier.timelineDrag(
    enabled: Boolean,
    durationMs: Long,
    onDrag: (TimelineDrag?) -> Unit,
    onSet: (Long) -> Unit,
): Modifier {
    // Disabled or with an unknown duration, the modifier is returned unchanged and the bar ignores
    // touches.
    if (!enabled || durationMs <= 0) return this
    // Keyed on durationMs so the spans are rebuilt when the duration changes; enabled needs no key
    // because the disabled case drops the modifier entirely.
    return pointerInput(durationMs) {
        // For 90 min the spans are 5,400,000, 600,000 and 60,000 ms. For 5 min they are 300,000
        // and 60,000. Under one minute only the whole film remains, so there is no zoom. At
        // exactly 10 min the strict less-than drops the 10-minute span.
        val spans = zoomSpans(durationMs)
        val slop = viewConfiguration.touchSlop
        val pullStepPx = PULL_STEP.toPx()
        awaitEachGesture {
            val down = awaitFirstDown()
            var travelled = 0f
            var dragging = false
            var current: TimelineDrag? = null
            while (true) {
                // Only the finger that went down is followed; if its change is absent from an
                // event, the gesture ends without setting a position.
                val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                // On lift, the last value goes to onSet only if the drag passed the slop; a plain
                // tap never set current, so it sets nothing.
                if (!change.pressed) {
                    change.consume()
                    current?.let { onSet(it.valueMs) }
                    break
                }
                // travelled sums path length in every direction, so wiggling in place also counts
                // toward the slop.
                travelled += (change.position - change.previousPosition).getDistance()
                if (!dragging && travelled > slop) dragging = true
                // Below the slop the events are left unconsumed for other handlers.
                if (!dragging) continue
                change.consume()
                // One level finer per PULL_STEP pulled down; a new level's window
                // keeps the current value under the finger.
                val level = ((change.position.y - down.position.y) / pullStepPx).toInt().coerceIn(0, spans.lastIndex)
                val span = spans[level]
                // Finger x as a share of the bar width; sliding off either end pins it at 0 or 1.
                val fraction = (change.position.x / size.width.coerceAtLeast(1)).coerceIn(0f, 1f)
                val previous = current
                // Example for a 90-min film: at level 0 with the finger at 0.5, the value is
                // 2,700,000. Pulling to level 1 (600,000 span) gives a window start of 2,400,000,
                // and the value stays 2,700,000. Moving to 0.6 then gives 2,760,000. Near the
                // start, the clamp to 0 can shift the value instead of keeping it.
                val windowStart = if (previous != null && previous.level == level) previous.windowStartMs
                else ((previous?.valueMs ?: (fraction * durationMs).toLong()) - (fraction * span).toLong())
                    .coerceIn(0L, durationMs - span)
                // The value is the window start plus the finger's share of the span. At level 0
                // the window is the whole film, so the value is simply fraction times duration.
                current = TimelineDrag(windowStart + (fraction * span).toLong(), windowStart, span, fraction, level, spans.lastIndex)
                onDrag(current)
            }
            onDrag(null)
        }
    }
}

@Composable
private fun TimelineBar(
    fraction: Float,
    showProgress: Boolean,
    dragging: Boolean,
    modifier: Modifier,
) {
    val track = MaterialTheme.colorScheme.surfaceVariant
    val mark = MaterialTheme.colorScheme.primary
    // A surfaceVariant 8 dp pill spans the width. With progress, a primary pill runs to fraction
    // times width, ending in a knob of 10 dp radius, 14 dp while dragging.
    Canvas(modifier) {
        val center = size.height / 2f
        val barHeight = 8.dp.toPx()
        val corner = CornerRadius(barHeight / 2f)
        drawRoundRect(track, topLeft = Offset(0f, center - barHeight / 2f), size = Size(size.width, barHeight), cornerRadius = corner)
        if (showProgress) {
            val progress = fraction.coerceIn(0f, 1f) * size.width
            drawRoundRect(mark, topLeft = Offset(0f, center - barHeight / 2f), size = Size(progress, barHeight), cornerRadius = corner)
            drawCircle(mark, radius = (if (dragging) 14 else 10).dp.toPx(), center = Offset(progress, center))
        }
    }
}

/**
 * Shows the thumbnail strip in thumbnailMode, otherwise the live preview if a player exists, and
 * always the dragged time below.
 */
@Composable
private fun Loupe(
    drag: TimelineDrag,
    player: ExoPlayer?,
    titleId: String,
    thumbnailMode: Boolean,
) {
    Popup(alignment = Alignment.BottomCenter, offset = IntOffset(0, -with(LocalDensity.current) { 44.dp.roundToPx() })) {
        Card(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
            if (thumbnailMode) {
                // At level 0 the span is the whole film, so for 90 min the cells are 108,000 ms
                // apart unless Thumbnails.STEP_MS is larger. laneCells keeps the count odd (4
                // becomes 3, 2 becomes 1), so the middle cell sits exactly on the anchor.
                ThumbnailLane(
                    titleId = titleId,
                    anchor = drag.valueMs,
                    tolerance = toleranceForSpan(drag.windowSpanMs),
                    cells = laneCells(drag.windowSpanMs),
                )
            } else if (player != null) {
                VideoFrame(player, Modifier.fillMaxWidth())
            }
            Text(
                clock(drag.valueMs),
                Modifier.align(Alignment.CenterHorizontally),
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

/**
 * The loupe's strip of film thumbnails around [anchor]: [cells] pictures [tolerance] apart,
 * the middle one at the anchor. Each shows the nearest thumbnail decoded so far, black until one is.
 */
@Composable
private fun ThumbnailLane(titleId: String, anchor: Long, tolerance: Long, cells: Int) {
    Row(Modifier.fillMaxWidth().padding(4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        for (i in 0 until cells) {
            // Cells are offset from −cells/2 to +cells/2 steps around the anchor. Positions before
            // the start clamp to 0, so near the start several cells can show the same moment.
            val ms = (anchor + (i - cells / 2) * tolerance).coerceAtLeast(0L)
            val jpeg = Thumbnails.nearest(titleId, ms)
            // Decoding reruns only when nearest returns a different array; a failed decode leaves
            // the cell black, as a missing thumbnail does.
            val image = remember(jpeg) { jpeg?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() } }
            Box(Modifier.weight(1f).aspectRatio(16f / 9f).background(Color.Black)) {
                image?.let { Image(it, contentDescription = null, Modifier.fillMaxSize()) }
            }
        }
    }
}

/** Spacing of the lane's cells for a window of [spanMs]: a fiftieth of it, never below one thumbnail step. */
private fun toleranceForSpan(spanMs: Long): Long = maxOf(Thumbnails.STEP_MS, spanMs / 50)

/** Cells in the lane: five, or fewer (always odd) when the window holds fewer thumbnail steps. */
private fun laneCells(spanMs: Long): Int =
    (spanMs / Thumbnails.STEP_MS).toInt().coerceIn(1, 5).let { if (it % 2 == 0) it - 1 else it }

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TrackRow(state: SessionState, onTrack: (Int) -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(stringResource(R.string.track_title), style = MaterialTheme.typography.titleSmall)
        FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Chips follow list order; onTrack receives the tapped index, and the chip whose index
            // equals trackOrdinal is selected.
            state.tracks.forEachIndexed { index, label ->
                FilterChip(
                    selected = index == state.trackOrdinal,
                    onClick = { onTrack(index) },
                    label = { Text(label) },
                )
            }
        }
    }
}

/**
 * Truncates to whole seconds and shows hours only when there are any: 65,400 gives 1:05, and
 * 3,725,000 gives 1:02:05.
 */
private fun clock(ms: Long): String {
    val total = ms / 1000
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    // Locale.US keeps Western digits whatever the device locale.
    return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
    else String.format(Locale.US, "%d:%02d", m, s)
}

/**
 * A composable because it reads a string resource. Negative input gets the typographic minus with
 * its absolute value, so −1500 shows −1.5.
 */
@Composable
fun seconds(ms: Long): String {
    val sign = when {
        ms > 0 -> "+"
        ms < 0 -> "−" // typographic minus
        else -> ""
    }
    // One decimal is always shown, so 2000 gives +2.0. The decimal separator follows the default
    // locale.
    return sign + stringResource(R.string.seconds_value, decimal(abs(ms) / 1000.0))
}

/** Fractional seconds formatted in the default locale. */
private fun decimal(value: Double, digits: Int = 1): String =
    String.format(Locale.getDefault(), "%." + digits + "f", value)

/** Held-button step by auto-repeat tick: the base, then 5x, then 20x on longer holds. */
fun heldStep(base: Long, tick: Int): Long = when {
    // With base 1000, ticks 0–11 add 1 s each, ticks 12–31 add 5 s, and later ticks add 20 s. The
    // thresholds count ticks, not elapsed time.
    tick < HOLD_RAMP_FAST -> base
    tick < HOLD_RAMP_FASTER -> base * HOLD_FAST
    else -> base * HOLD_FASTER
}
