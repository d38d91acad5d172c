package com.calnodor.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.calnodor.app.R
import com.calnodor.app.cloud.Catalog
import com.calnodor.app.data.Title

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Catalog search by title: query → versions found (film, year, track and like counts) → a
 * version's tracks → install → [onWatch].
 */
@Composable
fun SearchScreen(onWatch: (Title) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var query by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var results by remember { mutableStateOf<List<Catalog.SearchResult>?>(null) }
    var picked by remember { mutableStateOf<Catalog.Match?>(null) }
    val progress = remember { mutableStateOf<Float?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Back leaves a version's tracks for the results; blocked while a download runs.
    BackHandler { if (progress.value == null) { if (picked != null) picked = null else onBack() } }

    // Runs a catalog call with the busy bar; a failure shows in the error line.
    fun load(block: suspend () -> Unit) {
        scope.launch {
            busy = true
            error.value = null
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error.value = context.getString(R.string.yum_failed, e.message ?: e.toString())
            }
            busy = false
        }
    }

    Column(
        Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { if (picked != null) picked = null else onBack() }, enabled = progress.value == null) {
                Text("←")
            }
            Text(stringResource(R.string.cat_search_title), style = MaterialTheme.typography.headlineSmall)
        }
        val match = picked
        if (match == null) {
            Image(painterResource(R.drawable.muvi_search), null, Modifier.size(120.dp).align(Alignment.CenterHorizontally))
            Text(stringResource(R.string.cat_search_intro), style = MaterialTheme.typography.bodyMedium)
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), singleLine = true,
                placeholder = { Text(stringResource(R.string.cat_search_hint)) })
            Button(
                onClick = { load { results = Catalog.search(context, query.trim()) } },
                enabled = !busy && query.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.cat_search_button)) }
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            results?.let { found ->
                if (found.isEmpty()) Text(stringResource(R.string.cat_nothing_found), style = MaterialTheme.typography.bodyLarge)
                found.forEach { r ->
                    val film = r.version.film
                    Card(Modifier.fillMaxWidth().clickable(enabled = !busy) {
                        load { picked = Catalog.versionWithTracks(context, r.version.id) }
                    }) {
                        Column(Modifier.padding(12.dp)) {
                            Text("${film.title}${film.year?.let { " ($it)" } ?: ""}", style = MaterialTheme.typography.titleMedium)
                            r.version.label.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                            Text(stringResource(R.string.cat_film_stats, r.tracks, r.likes),
                                color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        } else {
            val film = match.version.film
            Text("${film.title}${film.year?.let { " ($it)" } ?: ""}", style = MaterialTheme.typography.headlineMedium)
            val downloading = progress.value
            when {
                downloading != null -> {
                    Text(stringResource(R.string.yum_downloading, (downloading * 100).toInt()))
                    LinearProgressIndicator({ downloading }, Modifier.fillMaxWidth())
                }
                match.tracks.isEmpty() -> Text(stringResource(R.string.yum_no_tracks), style = MaterialTheme.typography.bodyLarge)
                else -> {
                    Text(stringResource(R.string.yum_tracks), style = MaterialTheme.typography.titleMedium)
                    TrackCards(match.tracks) { track ->
                        error.value = null
                        progress.value = 0f
                        scope.launch { installTrack(context, match.version, track, onWatch, progress, error) }
                    }
                }
            }
        }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
