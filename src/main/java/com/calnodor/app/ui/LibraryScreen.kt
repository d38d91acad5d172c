/*
 * Draws the library home screen: a header with a settings button, a scrolling list of titles, and
 * a footer of action buttons. The screen holds no state of its own beyond one remembered value per
 * row. It reads the titles, the per-id preparation map and the blocklist hashes, and hands every
 * action back through the callback parameters. Each row picks a progress block, a ready hint or
 * nothing, and uses the same progress entry to decide whether delete is enabled and whether upload
 * is shown. Preparing renders one progress entry either as a failure message or as a percentage
 * with a bar.
 */
package com.calnodor.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calnodor.app.R
import com.calnodor.app.cloud.Blocklist
import com.calnodor.app.data.Title
import com.calnodor.app.index.IndexProgress

/**
 * The caller owns both titles and preparing, and the map's keys must match Title.id for a row to
 * find its entry. The screen recomposes whenever the caller passes a new list or map.
 */
@Composable
fun LibraryScreen(
    titles: List<Title>,
    onAdd: () -> Unit,
    onPack: () -> Unit,
    onYum: () -> Unit,
    onSearch: () -> Unit,
    onUpload: (Title) -> Unit,
    onStart: (Title) -> Unit,
    onDelete: (Title) -> Unit,
    onSettings: () -> Unit,
    preparing: Map<String, IndexProgress>,
) {
    // Collected as state so that any change to the blocklist hashes recomposes the screen. The
    // value is used only as a remember key below, and the actual check goes through
    // Blocklist.blocked.
    val hidden by Blocklist.hashes.collectAsState()
    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the wordmark and slogan all the width left over after the fixed
            // 40dp settings button.
            Column(Modifier.weight(1f)) {
                // The height is fixed at 48dp, and CenterStart keeps the wordmark against the left
                // edge when it scales narrower than its column.
                Image(
                    painterResource(R.drawable.wordmark_dark),
                    contentDescription = "umoovy",
                    modifier = Modifier.height(48.dp),
                    alignment = Alignment.CenterStart,
                )
                Text(
                    stringResource(R.string.slogan),
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            IconButton(onClick = onSettings) {
                // Filled gear inside a background-filled circle.
                Box(
                    Modifier
                        .size(40.dp)
                        .background(MaterialTheme.colorScheme.surfaceVariant, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Default.Settings, contentDescription = stringResource(R.string.settings))
                }
            }
        }
        // The empty-state image and text sit above the list rather than replacing it. The empty
        // list still takes the remaining space; the image shares it, so on a short screen it
        // shrinks rather than pushing the buttons below off the screen.
        if (titles.isEmpty()) {
            // A null contentDescription marks the image as decorative; the text below carries the
            // message.
            Image(
                painterResource(R.drawable.muvi_hello),
                contentDescription = null,
                modifier = Modifier
                    .weight(1f, fill = false)
                    .size(180.dp)
                    .align(Alignment.CenterHorizontally),
            )
            Text(stringResource(R.string.library_empty), style = MaterialTheme.typography.bodyLarge)
        }
        // weight(1f) makes the list fill the space between the header and the footer, so the
        // footer buttons stay at the bottom and the list scrolls within its own area.
        LazyColumn(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying by id keeps each row's remembered decision with its title when
            // the list reorders. Ids must be unique, or LazyColumn throws on duplicate keys.
            items(titles, key = { it.id }) { title ->
                Row(
                    Modifier.fillMaxWidth().clickable { onStart(title) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The name, labels and both buttons all sit in this one column, so the buttons
                    // stack under the text rather than beside it.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(title.name)
                        // The second line names the translation the title plays.
                        Text(
                            stringResource(R.string.library_translation, title.translationLabel),
                            color = MaterialTheme.colorScheme.outline,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Indexing progress is keyed by the title's id.
                        val progress = preparing[title.id]
                        // A running preparation takes precedence over the ready label. With no
                        // progress entry and a title not ready, neither line is shown.
                        when {
                            // For example, an entry with fraction 0.4 shows the 40% block even
                            // when title.ready is true.
                            progress != null -> Preparing(progress)
                            title.ready -> Text(
                                stringResource(R.string.library_tap),
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.bodySmall,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        // Upload is off while preparing and for blocked titles. Keyed on the
                        // blocklist too, so the button goes when a refresh blocks the title.
                        val blocked = remember(title, hidden) { Blocklist.blocked(title) }
                        // Upload needs no progress entry at all, so a failed preparation still
                        // hides upload even though its delete button is enabled again. Delete is
                        // enabled when there is no entry or the entry has an error, and disabled
                        // only while a run is in progress without an error.
                        val showUpload = progress == null && !blocked
                        val margin = if (showUpload) 8.dp else 0.dp
                        // Deleting is disabled while the title is being prepared; a failed one
                        // can still go.
                        OutlinedButton(
                            onClick = { onDelete(title) },
                            enabled = progress == null || progress.error != null,
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = MaterialTheme.colorScheme.onSurface,
                            ),
                            border = BorderStroke(1.dp, Color(0xFFE53935)),
                            modifier = Modifier.padding(end = margin),
                        ) {
                            Text(stringResource(R.string.delete), color = Color(0xFFE53935))
                        }
                        if (showUpload) {
                            // This button appears only when the title is neither preparing nor
                            // blocked, and it passes the row's title to the caller.
                            OutlinedButton(onClick = { onUpload(title) }) {
                                Text("◈ " + stringResource(R.string.upload_button))
                            }
                        }
                    }
                }
            }
        }
        // It sits outside the list, so it stays visible however long the list grows.
        YumButton(
            label = stringResource(R.string.yum_button),
            hint = stringResource(R.string.yum_hint_short),
            onClick = onYum,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The add button takes the width left over after the two outlined buttons. All three
            // are 56dp high so they line up.
            Button(onClick = onAdd, modifier = Modifier.weight(1f).height(56.dp)) {
                Text(stringResource(R.string.add_film))
            }
            OutlinedButton(onClick = onSearch, modifier = Modifier.height(56.dp)) {
                // Color.Unspecified draws the drawable in its own colors instead of tinting it
                // with the button's content color.
                Icon(painterResource(R.drawable.muvi_search), null, tint = Color.Unspecified)
                Text(stringResource(R.string.cat_search_button))
            }
            OutlinedButton(onClick = onPack, modifier = Modifier.height(56.dp)) {
                // As with the search icon, tint is left unspecified so the drawable keeps its own
                // colors.
                Icon(painterResource(R.drawable.ic_pack), null, tint = Color.Unspecified)
            }
        }
    }
}

/**
 * An error takes precedence over the fraction: once an entry has an error, the failure message is
 * all that shows, with no bar and no hint.
 */
@Composable
private fun Preparing(progress: IndexProgress?) {
    Column(
        Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        if (progress?.error != null) {
            Text(
                stringResource(R.string.preparing_failed, progress.error),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // A null progress counts as zero. The percentage is truncated, not rounded, so a
            // fraction of 0.996 shows 99 and 100 appears only once the fraction reaches 1.0.
            val fraction = progress?.fraction ?: 0f
            Text(
                stringResource(R.string.preparing_progress, (100 * fraction).toInt()),
                style = MaterialTheme.typography.bodyMedium,
            )
            // The lambda form passes the current fraction to the indicator, and a new entry from
            // the caller updates both the bar and the percentage above it.
            LinearProgressIndicator(
                progress = { fraction },
                modifier = Modifier.fillMaxWidth(),
            )
            // This hint shows only while preparation is still running, never alongside a failure.
            Text(
                stringResource(R.string.preparing_can_start),
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
