/*
 * Shows a screen that starts listening to the microphone at once, or to a debug WAV replay,
 * fingerprints the sound it hears and asks the catalog which film is playing. A LaunchedEffect
 * keyed on attempt runs listen and stores the resulting Found, NotFound or Failed in state. The
 * retry buttons increment attempt, which cancels the running effect and starts a fresh one. On
 * Found, FoundCard lists the tracks, and picking one launches Catalog.install in the screen's
 * scope. downloading holds progress from 0 to 1, or null when idle, err holds the download error
 * text, and the installed Title goes to onStart.
 */
package com.calnodor.app.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.calnodor.app.R
import com.calnodor.app.audio.MicListener
import com.calnodor.app.audio.monotonicMs
import com.calnodor.app.audio.tail
import com.calnodor.app.cloud.Catalog
import com.calnodor.app.data.Title
import com.calnodor.app.session.CinemaSession
import com.calnodor.core.WindowMatcher

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * «Я хочу смотреть фильм»: аудио-отпечаток опознаёт дорожку без выбора фильма.
 * Экран сам слушает микрофон, шлёт отпечаток в каталог,
 * а при находке закачивает выбранную дорожку и передаёт Title в onStart.
 * Ничего не найдено — «не нашёл» + кнопка «попробовать ещё».
 */
@Composable
fun YumScreen(onStart: (Title) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // attempt is read only as the LaunchedEffect key, so its value does not matter, only that it
    // changes.
    var attempt by remember { mutableIntStateOf(0) }
    var state by remember { mutableStateOf<YumState>(YumState.Listening) }
    var heardSec by remember { mutableIntStateOf(0) }
    // A non-null value means an install is running. It switches FoundCard to the progress view and
    // locks both back paths.
    var downloading by remember { mutableStateOf<Float?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // While downloading is non-null, system back does nothing. The arrow button uses the same
    // condition, so the screen cannot be left mid-install.
    BackHandler { if (downloading == null) onBack() }

    // Слушаем сразу, без кнопки; каждый повтор (attempt) перезапускает слушание.
    LaunchedEffect(attempt) {
        state = YumState.Listening
        heardSec = 0
        // CancellationException is rethrown so that a retry or leaving the screen ends the effect
        // quietly instead of showing it as Failed.
        state = try {
            listen(context) { heardSec = it }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            YumState.Failed(e.message ?: e.toString())
        }
    }
    Column(
        Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack, enabled = downloading == null) { Text("←") }
            Text(stringResource(R.string.yum_title), style = MaterialTheme.typography.headlineSmall)
        }
        when (val s = state) {
            is YumState.Listening -> {
                // Пока слушаем — без кнопки повтора; повтор есть только на NotFound/Failed.
                Image(painterResource(R.drawable.muvi_hello), null, Modifier.size(160.dp).align(Alignment.CenterHorizontally))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    CircularProgressIndicator(Modifier.size(28.dp))
                    Text(stringResource(R.string.yum_listening, heardSec), style = MaterialTheme.typography.titleMedium)
                }
                Text(stringResource(R.string.yum_hint), color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodyMedium)
            }
            is YumState.NotFound -> {
                Text(stringResource(R.string.yum_not_found), style = MaterialTheme.typography.bodyLarge)
                Button(onClick = { attempt++ }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.yum_again))
                }
            }
            is YumState.Failed -> {
                Text(stringResource(R.string.yum_failed, s.message), color = MaterialTheme.colorScheme.error)
                Button(onClick = { attempt++ }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.yum_again))
                }
            }
            is YumState.Found -> {
                // downloading is set to 0f before install reports any progress, so the track list
                // is replaced by the progress bar as soon as a track is tapped.
                FoundCard(s, downloading) { track ->
                    scope.launch {
                        err = null
                        downloading = 0f
                        try {
                            val title = Catalog.install(context, s.match.version, track) {
                                downloading = it
                            }
                            // Progress is cleared before onStart, so back navigation is unlocked
                            // again if this screen stays in the composition.
                            downloading = null
                            onStart(title)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // Resetting downloading brings the track list back so the user can
                            // pick again. The error text is shown under the card.
                            downloading = null
                            err = context.getString(R.string.yum_download_failed, e.message ?: e.toString())
                        }
                    }
                }
            }
        }
        err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * Находка: фильм, позиция просмотра и выбор дорожки.
 * На время скачивания вместо списка дорожек показываем проценты и прогресс.
 */
@Composable
private fun FoundCard(found: YumState.Found, downloading: Float?, onTrack: (Catalog.Track) -> Unit) {
    val film = found.match.version.film
    // With year 1999 this yields "Title (1999)". With a null year only the title is shown.
    Text("${film.title}${film.year?.let { " ($it)" } ?: ""}", style = MaterialTheme.typography.headlineMedium)
    found.match.version.label.takeIf { it.isNotBlank() }?.let {
        Text(it, style = MaterialTheme.typography.bodyMedium)
    }
    Text(stringResource(R.string.yum_found_at, clock(found.filmNowMs)),
        color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodyMedium)
    when {
        downloading != null -> {
            // Progress 0.42 is shown as 42. toInt truncates, so 0.999 still shows 99.
            Text(stringResource(R.string.yum_downloading, (downloading * 100).toInt()))
            LinearProgressIndicator({ downloading }, Modifier.fillMaxWidth())
        }
        // Фильм узнан, но дорожек для него нет — говорим об этом прямо.
        found.match.tracks.isEmpty() -> Text(stringResource(R.string.yum_no_tracks),
            style = MaterialTheme.typography.bodyLarge)
        else -> {
            Text(stringResource(R.string.yum_tracks), style = MaterialTheme.typography.titleMedium)
            TrackCards(found.match.tracks, onTrack)
        }
    }
}

/**
 * Авто-слушание: окно с микрофона → отпечаток → Catalog.identify, не чаще раза в 5 с.
 * Отдаёт находку с позицией «сейчас в фильме» ([YumState.Found.filmNowMs])
 * либо NotFound как штатный исход.
 * LISTEN_MAX_MS без находки = NotFound.
 */
private const val FIRST_SEND_MS = 8000 // минимальная длина окна перед первой отправкой
private const val LISTEN_MAX_MS = 30_000L
private const val WINDOW_MS = 10_000  // отсылаемый хвост окна
/**
 * Returns NotFound when the time limit passes without a match or when the window flow ends. It
 * returns Found on the first match, and exceptions from the microphone or the catalog propagate to
 * the caller.
 */
private suspend fun listen(context: Context, onHeard: (Int) -> Unit): YumState {
    val mic = MicListener(context)
    // With the debug hall WAV set, its replay stands in for the microphone.
    val windows = CinemaSession.debugHallWav?.let { mic.windowsFromWav(it) } ?: mic.windows()
    val started = monotonicMs()
    var lastSentEnd = 0L
    var result: YumState = YumState.NotFound
    // conflate drops windows that arrive while identify is still running, so the next check always
    // works on the newest window. firstOrNull stops collecting at the first true, and result
    // carries the outcome out of the lambda.
    windows.conflate().firstOrNull { w ->
        val now = monotonicMs()
        // Elapsed seconds are reported for every window, including ones that are skipped, so the
        // on-screen counter keeps ticking.
        onHeard(((now - started) / 1000).toInt())
        // Окно ещё короткое или с прошлой отправки прошло меньше 5 с — только обновляем счётчик.
        val wDur = w.pcm.size * 1000L / w.sampleRate
        val wEnd = w.startClockMs + wDur
        // The first send waits until the window holds at least 8000 ms of audio. After that, a
        // window is sent only once its end has moved 5000 ms past the last sent end. A skipped
        // window returns true, which stops listening with NotFound, only after LISTEN_MAX_MS.
        if (wDur < FIRST_SEND_MS || wEnd - lastSentEnd < 5000) return@firstOrNull now - started > LISTEN_MAX_MS
        lastSentEnd = wEnd
        // Only the last WINDOW_MS of audio is fingerprinted, however long the window has grown.
        val win = w.tail(WINDOW_MS)
        // Fingerprinting is CPU work, so it runs on Dispatchers.Default rather than on the
        // caller's dispatcher.
        val hashes = withContext(Dispatchers.Default) {
            WindowMatcher.fingerprintPcm16(win.pcm, win.pcm.size, win.sampleRate)
        }
        val match = Catalog.identify(context, hashes).match
        if (match != null) {
            // The matched position is moved forward by the time elapsed since the window started.
            // For example, positionMs 600000 with the window started 12000 ms ago gives 612000,
            // shown as 10:12.
            result = YumState.Found(match, match.positionMs + (monotonicMs() - win.startClockMs))
            true
        } else {
            // The time limit is checked again after a miss, so a slow identify call that runs past
            // 30 s ends the loop here.
            now - started > LISTEN_MAX_MS
        }
    }
    return result
}
/**
 * Formats a film position without leading hours under one hour. For example, 65000 ms gives "1:05"
 * and 3725000 ms gives "1:02:05".
 */
private fun clock(ms: Long): String {
    val s = ms / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/** Локализованное название вида дорожки (kind). */
@Composable
fun kindName(kind: String) = stringResource(when (kind) {
    "dub" -> R.string.kind_dub
    "voiceover" -> R.string.kind_voiceover
    "commentary" -> R.string.kind_commentary
    "audio_description" -> R.string.kind_audio_description
    else -> R.string.kind_other
})
