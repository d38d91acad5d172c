/*
 * Renders a scrollable settings column from a SessionState snapshot and reports each user choice
 * through callbacks instead of changing state itself, so the caller must supply the updated state
 * before the radio selection, latency title or switch can change. The offset section appears only
 * when a title is set, the sync-step radio group is built from the SYNC_STEPS table, the latency
 * buttons send signed deltas, and the legal row hands navigation to onLegal.
 */
package com.calnodor.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.calnodor.app.R
import com.calnodor.app.session.SessionState

/**
 * Each pair maps a step length in milliseconds to its label resource; list order is the on-screen
 * order of the radio rows, and adding a pair adds a row with no other change.
 */
private val SYNC_STEPS = listOf(
    2_000L to R.string.sync_2, 5_000L to R.string.sync_5, 10_000L to R.string.sync_10,
)

/** Settings: the manual offset controls, the global sync-step picker and the headphone-latency pair (±50ms). */
@Composable
fun SettingsScreen(
    state: SessionState,
    onSyncStep: (Long) -> Unit,
    onLatency: (Long) -> Unit,
    onShowDebug: (Boolean) -> Unit,
    onLegal: () -> Unit,
    onOffset: (Long) -> Unit,
    onBack: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("←") }
            Text(stringResource(R.string.settings), style = MaterialTheme.typography.headlineSmall)
        }

        // Offset controls need a current title, so with titleId null the whole block, title name
        // included, is skipped.
        if (state.titleId != null) {
            Text(state.titleName, style = MaterialTheme.typography.titleMedium)
            OffsetControls(state, onOffset)
        }

        Text(stringResource(R.string.sync_title), style = MaterialTheme.typography.titleMedium)
        Text(
            stringResource(R.string.sync_hint), style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.outline,
        )
        // A row counts as selected only when syncStepMs equals one of these values exactly; a
        // stored value such as 3000 would leave no radio checked.
        SYNC_STEPS.forEach { (ms, labelRes) ->
            Row(
                Modifier.fillMaxWidth()
                    .selectable(selected = state.syncStepMs == ms, onClick = { onSyncStep(ms) })
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = state.syncStepMs == ms, onClick = null)
                Text(stringResource(labelRes), Modifier.padding(start = 8.dp))
            }
        }

        // The latency is truncated with toInt for the formatted title, so 150 shows as 150 and any
        // fraction is dropped.
        Text(
            stringResource(R.string.latency_title, state.headphoneLatencyMs.toInt()),
            style = MaterialTheme.typography.titleMedium,
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
        ) {
            // The buttons send -50 or +50 as a change, not a new total; computing the result and
            // any limits is up to the onLatency handler.
            OutlinedButton(onClick = { onLatency(-50) }, modifier = Modifier.weight(1f)) { Text("−50 ms") }
            OutlinedButton(onClick = { onLatency(+50) }, modifier = Modifier.weight(1f)) { Text("+50 ms") }
        }
        Text(
            stringResource(R.string.latency_hint), style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.outline,
        )

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.debug_title), style = MaterialTheme.typography.titleMedium)
                Text(
                    stringResource(R.string.debug_hint), style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.outline,
                )
            }
            // The switch shows state.showDebug and stays as it is until the caller updates the
            // state from onShowDebug.
            Switch(checked = state.showDebug, onCheckedChange = onShowDebug)
        }

        // clickable comes before padding, so the vertical padding is part of the tap target.
        Column(
            Modifier.fillMaxWidth().clickable(onClick = onLegal).padding(vertical = 4.dp),
        ) {
            Text(
                stringResource(R.string.legal_title) + " →",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
            )
            Text(
                stringResource(R.string.legal_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.outline,
            )
        }
        // Adds empty space after the last row so the legal entry does not sit flush against the
        // bottom when scrolled to the end.
        Spacer(Modifier.padding(8.dp))
    }
}
