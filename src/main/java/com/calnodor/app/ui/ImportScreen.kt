/*
 * Runs an import flow that opens a document picker for a media file as soon as the screen first
 * appears. Once the state reports audio tracks, it shows a name field, a radio list for choosing
 * the translation track (from the movie or from a separately picked file) and a button that starts
 * analysis. The screen keeps only its picker launchers and one saved flag; everything else comes
 * from ImportState, and every user action goes back out through the callbacks. While state.busy is
 * set, every control is disabled, and state.error is shown at the bottom.
 */
package com.calnodor.app.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calnodor.app.R
import com.calnodor.app.media.AudioTrackInfo

// MIME types accepted by both document pickers.
private val MEDIA_TYPES = arrayOf("video/*", "audio/*", "application/octet-stream")

/**
 * Picking a file only reports the Uri, so the caller must put results back into state (movieUri,
 * movieTracks and the rest) for the screen to move past the pick button.
 */
@Composable
fun ImportScreen(
    state: ImportState,
    onMoviePicked: (Uri) -> Unit,
    onTranslationFilePicked: (Uri) -> Unit,
    onUseMovieTranslation: () -> Unit,
    onTranslation: (ordinal: Int) -> Unit,
    onName: (String) -> Unit,
    onAnalyze: () -> Unit,
    onBack: () -> Unit,
) {
    // Cancelling the picker before any movie is chosen goes back; once a movie
    // has been selected, further cancellations are ignored.
    val hasMovie by rememberUpdatedState(state.movieUri != null)
    // The picker result lambda reads these through State, so it sees the movie status and back
    // handler current when the picker returns, not the ones from first composition.
    val currentOnBack by rememberUpdatedState(onBack)
    val movieLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            onMoviePicked(uri)
        } else if (!hasMovie) {
            currentOnBack()
        }
    }
    // Saved across configuration changes, so after a rotation while the picker is open, the effect
    // below runs again but sees true and does not open a second picker.
    var pickerOpened by rememberSaveable { mutableStateOf(false) }
    // Keyed on Unit, the effect runs once each time the screen enters composition, and it launches
    // from a coroutine rather than during composition itself.
    LaunchedEffect(Unit) {
        if (!pickerOpened && state.movieUri == null) {
            pickerOpened = true
            movieLauncher.launch(MEDIA_TYPES)
        }
    }
    // Unlike the movie picker, cancelling here does nothing; the current translation choice stays
    // as it was.
    val translationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        uri?.let(onTranslationFilePicked)
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack, enabled = !state.busy) { Text(stringResource(R.string.back)) }
            Text(stringResource(R.string.import_title), style = MaterialTheme.typography.headlineSmall)
        }
        Button(
            onClick = { movieLauncher.launch(MEDIA_TYPES) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.busy,
        ) {
            Text(
                stringResource(
                    if (state.movieUri == null) R.string.pick_file else R.string.pick_other,
                ),
            )
        }

        // The name and translation controls appear only once the movie has at least one track, so
        // until then only the pick button and any error are shown.
        if (state.movieTracks.isNotEmpty()) {
            OutlinedTextField(
                value = state.name,
                onValueChange = onName,
                label = { Text(stringResource(R.string.name_label)) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy,
            )
            Text(stringResource(R.string.which_translation), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.translation_hint), style = MaterialTheme.typography.bodySmall)
            // Both branches match the same translationOrdinal against the list they show, so a row
            // is checked only if that ordinal exists among the listed tracks.
            if (state.separateTranslationUri == null) {
                TrackChoice(
                    tracks = state.movieTracks,
                    selected = state.translationOrdinal,
                    enabled = !state.busy,
                    onTranslation = onTranslation,
                )
                OutlinedButton(
                    onClick = { translationLauncher.launch(MEDIA_TYPES) },
                    enabled = !state.busy,
                ) { Text(stringResource(R.string.translation_other_file)) }
            } else {
                Text(
                    stringResource(R.string.translation_separate),
                    style = MaterialTheme.typography.bodySmall,
                )
                TrackChoice(
                    state.separateTranslationTracks,
                    state.translationOrdinal,
                    !state.busy,
                    onTranslation,
                )
                OutlinedButton(onClick = onUseMovieTranslation, enabled = !state.busy) {
                    Text(stringResource(R.string.translation_from_movie))
                }
            }
            // Whether analysis is allowed comes entirely from state.canAnalyze, and busy is not
            // checked separately here.
            Button(onClick = onAnalyze, modifier = Modifier.fillMaxWidth(), enabled = state.canAnalyze) {
                Text(stringResource(R.string.prepare))
            }
        }

        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * Selection is matched by track ordinal rather than list position: with tracks of ordinals 1 and 3
 * and selected 3, the second row is checked, and if no ordinal matches, no row is checked.
 */
@Composable
private fun TrackChoice(
    tracks: List<AudioTrackInfo>,
    selected: Int,
    enabled: Boolean,
    onTranslation: (Int) -> Unit,
) {
    Column {
        tracks.forEach { track ->
            val isSelected = track.ordinal == selected
            Row(
                Modifier
                    .fillMaxWidth()
                    .selectable(isSelected, enabled) { onTranslation(track.ordinal) }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(isSelected, null, enabled = enabled)
                // Track labels are built with the current Android Context, which gives them access
                // to string resources.
                Text(track.label(LocalContext.current), Modifier.padding(start = 8.dp))
            }
        }
    }
}
