package com.calnodor.app.ui

import android.content.Context
import androidx.activity.compose.BackHandler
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calnodor.app.R
import com.calnodor.app.pack.Packs
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Fetch a language pack two ways: scan the publisher's QR code with
 * ML Kit's code scanner, or paste the link by hand.
 *
 * A link carrying several audio tracks asks which one to install;
 * single-track links install without asking. No download starts until
 * the link is parsed and valid.
 */
@Composable
fun PackScreen(initialUrl: String?, onDone: () -> Unit, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    var url by rememberSaveable { mutableStateOf<String?>(initialUrl) }
    var pasted by rememberSaveable { mutableStateOf("") }
    // Not saved across recreation. The restored url re-runs the effect, which opens the link
    // again.
    var opened by remember { mutableStateOf<Packs.Opened?>(null) }
    // The radio is defaulted to the phone's system language.
    // rememberSaveable so the pick survives rotation.
    var selected by rememberSaveable { mutableStateOf(0) }
    var progress by remember { mutableStateOf<Float?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    fun take(text: String) {
        // An invalid link only sets the error. url stays as it was, so no download starts.
        if (Packs.parseLink(text) == null) {
            error = ctx.getString(R.string.pack_bad_link)
        } else {
            url = text.trim()
        }
    }

    fun install(p: Packs.Opened, track: Packs.Track) =
        scope.launch {
            // onDone fires only if install returns normally. Cancellation is rethrown rather than
            // shown as a failure.
            try { Packs.install(ctx, p, track); onDone() } catch (e: CancellationException) { throw e } catch (e: Exception) {
                error = ctx.getString(R.string.pack_failed, e.message ?: e.toString())
            }
        }

    // Back is refused while a download is running, as is the back button.
    BackHandler { if (progress == null) onBack() }

    // A link (scanned, pasted, or passed in) triggers the download.
    // Keyed on the URL so a given link downloads once.
    LaunchedEffect(url) {
        val u = url ?: return@LaunchedEffect
        val link = Packs.parseLink(u) ?: return@LaunchedEffect
        error = null
        progress = 0f
        try {
            val desc = Packs.open(ctx, link) { progress = it }
            if (desc.tracks.size == 1) {
                // Runs in the screen's scope, not this effect, so a later url change does not
                // cancel the install.
                install(desc, desc.tracks[0])
            } else {
                // indexOfFirst gives -1 when no track matches the system language, so the pick
                // falls back to the first track. Example: tracks [en, fr] on a German phone give
                // -1, which becomes 0.
                selected = desc.tracks.indexOfFirst { it.lang == Locale.getDefault().language }.coerceAtLeast(0)
                opened = desc
            }
        } catch (e: CancellationException) {
            // Rethrown so a url change or leaving the screen cancels the effect instead of showing
            // an error.
            throw e
        } catch (e: Packs.BadArchive) {
            // Clearing url lets the same link be entered again. A retry then changes the effect
            // key and starts a fresh download.
            error = ctx.getString(R.string.pack_bad_archive); url = null
        } catch (e: Exception) {
            // A generic failure also clears url, so a retry with the same link reopens it.
            error = ctx.getString(R.string.pack_failed, e.message ?: e.toString()); url = null
        }
        // Reached after success or a handled failure. It leaves the downloading state and
        // re-enables Back.
        progress = null
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack, enabled = progress == null) { Text("←") }
            Text(stringResource(R.string.pack_title), style = MaterialTheme.typography.headlineSmall)
        }

        when {
            // Downloading
            progress != null -> {
                Text(stringResource(R.string.pack_downloading, (progress!! * 100).toInt()))
                // The lambda is read after composition (draw, semantics), when progress may already be null.
                LinearProgressIndicator({ progress ?: 0f }, Modifier.fillMaxWidth())
            }

            // Choosing a track
            opened != null -> {
                Text(opened!!.name, style = MaterialTheme.typography.titleLarge)
                Text(stringResource(R.string.pack_choose), style = MaterialTheme.typography.titleMedium)
                opened!!.tracks.forEachIndexed { i, track ->
                    Row(
                        Modifier.fillMaxWidth().selectable(selected == i) { selected = i }.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected == i, null)
                        Text(track.label, Modifier.padding(start = 8.dp))
                    }
                }
                // selected is within tracks because it comes from indexOfFirst clamped to 0, or
                // from tapping a listed row.
                Button({ install(opened!!, opened!!.tracks[selected]) }, Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.pack_open))
                }
            }

            // Waiting: scan or paste
            else -> {
                Text(stringResource(R.string.pack_hint), style = MaterialTheme.typography.bodyLarge)
                // Scanned values go through take, so they face the same link check as pasted text.
                Button(
                    { scan(ctx, ::take) { error = it } },
                    Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.pack_scan)) }
                OutlinedTextField(
                    pasted,
                    { pasted = it },
                    Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.pack_link_label)) },
                    singleLine = true,
                )
                OutlinedButton(
                    { take(pasted) },
                    enabled = pasted.isNotBlank(),
                ) { Text(stringResource(R.string.pack_open)) }
            }
        }

        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
    }
}

/**
 * Scans a QR code with the Play Services code scanner and hands its raw
 * value to [onValue]; if scanning fails, [onError] gets the
 * no-scanner message.
 */
private fun scan(ctx: Context, onValue: (String) -> Unit, onError: (String) -> Unit) {
    GmsBarcodeScanning.getClient(ctx).startScan()
        .addOnSuccessListener { barcode -> barcode.rawValue?.let(onValue) }
        // Any failure is reported as no usable scanner.
        .addOnFailureListener { onError(ctx.getString(R.string.pack_no_scanner)) }
}
