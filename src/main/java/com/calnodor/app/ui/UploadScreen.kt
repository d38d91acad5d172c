/*
 * Shows a Compose screen that sends one or more audio tracks of a local title to the catalog and
 * walks through the states Checking, Existing, Form, Working and Done held in `step`. On entry,
 * one effect prefills the author, the file's audio tracks, the language and a track name, while a
 * second effect looks the film version up in the catalog by known id or by fingerprint. The form
 * writes into saveable state, and `canSend` is recomputed from that state on every recomposition
 * to enable the send button. The button launches `uploadTracks` in the screen's coroutine scope,
 * passing the current values and callbacks that write the step, the error, the matched version and
 * the remaining track selection back into the screen state. A failed upload returns to the form
 * with the version and the unsent tracks kept, so pressing send again continues from there.
 */
package com.calnodor.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.calnodor.app.R
import com.calnodor.app.cloud.Catalog
import com.calnodor.app.data.Library
import com.calnodor.app.data.Title
import com.calnodor.app.media.AudioTrackInfo
import com.calnodor.app.media.TrackExporter
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

// Upload of the picked audio track(s) of a title to the catalog. Two faces:
// simple (default) with track name, author and rights, and expert with the
// language, kind, price and licence fields as well.

// Rights basis of the uploaded track; keys are the codes sent to the server.
private val RIGHTS = listOf(
    "own_work_public_domain" to R.string.rights_own_work_public_domain,
    "own_work_cc" to R.string.rights_own_work_cc,
    "rightsholder_permission" to R.string.rights_rightsholder_permission,
    "own_film" to R.string.rights_own_film,
    "rightsholder" to R.string.rights_rightsholder,
)

/**
 * Kind codes offered in the expert face; the first entry is the default kind, so a simple-face
 * upload is sent with it unless expert mode changed it.
 */
private val KINDS = listOf("voiceover", "dub", "audio_description", "commentary", "other")
// Licences offered for free tracks; paid tracks are always all-rights-reserved.
private val FREE_LICENSES = listOf(
    "CC-BY-4.0", "CC-BY-SA-4.0", "CC-BY-NC-4.0", "CC0-1.0", "all-rights-reserved"
)
/**
 * Currency codes for paid tracks; the first entry is preselected, and the code is sent even for
 * free tracks, whose price is 0.
 */
private val CURRENCIES = listOf("EUR", "PLN", "USD")

/**
 * The screen for one title; `onBack` is called from the back arrow, the close button after success
 * and the system back gesture, except during Working.
 */
@Composable
fun UploadScreen(title: Title, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The film name starts from the local title's name and is only required or sent when no
    // catalog version is known.
    var film by rememberSaveable { mutableStateOf(title.name) }
    var year by rememberSaveable { mutableStateOf("") }
    var trackTitle by rememberSaveable { mutableStateOf("") }
    var author by rememberSaveable { mutableStateOf("") }
    var lang by rememberSaveable { mutableStateOf(Locale.getDefault().language) }
    var kind by rememberSaveable { mutableStateOf(KINDS[0]) }
    // Null until the user picks a rights option; `canSend` stays false while it is null, which is
    // what lets the upload pass it on with `!!`.
    var rights by rememberSaveable { mutableStateOf<String?>(null) }
    var rightsNote by rememberSaveable { mutableStateOf("") }
    // Price: free = 0 with a licence, paid > 0 with no licence question.
    var paid by rememberSaveable { mutableStateOf(false) }
    // The price is kept as typed text and turned into cents only in `priceCents` below.
    var price by rememberSaveable { mutableStateOf("") }
    var currency by rememberSaveable { mutableStateOf(CURRENCIES[0]) }
    var license by rememberSaveable { mutableStateOf(FREE_LICENSES[0]) }
    var confirmed by rememberSaveable { mutableStateOf(false) }
    // Simple by default; expert shows the extra fields.
    var expert by rememberSaveable { mutableStateOf(false) }
    // The screen starts in Checking only for a ready title; a title that is not ready goes
    // straight to Form, which then shows just the not-ready message. This state uses `remember`,
    // not `rememberSaveable`, so unlike the form fields it is not restored when the activity is
    // recreated, and the screen starts over.
    var step by remember { mutableStateOf<Step>(if (title.ready) Step.Checking else Step.Form) }
    var error by remember { mutableStateOf<String?>(null) }
    // The catalog match, filled by the lookup or after the version upload; while set, the film
    // name field is replaced by the fixed version name.
    var existing by remember { mutableStateOf<Catalog.Match?>(null) }
    // Stays empty until the preload finishes or when it fails; with one track or fewer, the track
    // choice section is not shown.
    var fileTracks by remember { mutableStateOf<List<AudioTrackInfo>>(emptyList()) }
    // Which audio tracks of the file get uploaded; the picked one is preselected.
    var chosen by remember { mutableStateOf(setOf(title.translationTrack)) }
    // Leaving the screen would cancel the upload coroutine along with its scope, so back is
    // refused while Working.
    BackHandler { if (step !is Step.Working) onBack() }

    // Keyed on the title id, so both effects run again when another title is shown; they run side
    // by side, not one after the other.
    LaunchedEffect(title.id) {
        // Preloads: author = saved name or a generated anonymous one, the
        // file's audio tracks, the picked track's language and a track name.
        val prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // Only a blank author is filled, so a restored or typed name is kept. The order is: last
        // used name, then a stored anonymous name, then a new one built from a random number in
        // 1000..9999 and stored so later uploads reuse it.
        if (author.isBlank()) {
            author = prefs.getString("upload_author", null)
                ?: prefs.getString("anon_author", null)
                ?: ctx.getString(R.string.upload_anon_author, (1000..9999).random())
                    .also { prefs.edit().putString("anon_author", it).apply() }
        }
        // Any failure to read the tracks yields an empty list, which hides the track choice.
        // Cancellation is rethrown so that leaving the screen still stops the effect.
        fileTracks = try {
            withContext(Dispatchers.IO) { loadAudioTracks(ctx, title) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
        // The language is replaced only when the picked track's tag maps to a code; a tag of "eng"
        // becomes "en", while a missing tag or "und" keeps the device language.
        iso2(fileTracks.getOrNull(title.translationTrack)?.language)?.let { lang = it }
        // Runs after the language step, so the generated name uses the track's language, not the
        // device one.
        if (trackTitle.isBlank()) trackTitle = ctx.getString(R.string.upload_default_title, langName(lang))
    }
    LaunchedEffect(title.id) {
        // Only a ready title starts in Checking, so for other titles this effect does nothing and
        // no catalog request is made.
        if (step is Step.Checking) {
            val found = try {
                val vid = title.catalogVersionId
                // A positive catalog version id means the title came from the catalog, so no
                // fingerprint is needed; zero, negative or null falls through to fingerprinting.
                if (vid != null && vid > 0) {
                    // Opened from the catalog: the version is known.
                    Catalog.versionWithTracks(ctx, vid)
                } else {
                    // Fingerprinting is heavy, so it runs off the main thread.
                    val index = withContext(Dispatchers.IO) { loadFingerprintIndex(ctx, title) }
                    // A null fingerprint index skips the lookup and leaves `found` null, which
                    // leads to the form for a new version.
                    index?.let { Catalog.findVersion(ctx, it) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null // an unreachable catalog doesn't block uploading
            }
            existing = found
            // The match decides the next state: a match leads to Existing, and no match, or a
            // failed lookup, leads to Form.
            step = if (found != null) Step.Existing else Step.Form
        }
    }

    // The amount accepts a comma as the decimal mark and is rounded to whole cents. For example,
    // "12,5" becomes 12.5 and then 1250. Text that does not parse, such as "1.2.3" or an empty
    // field, gives null. Free tracks are always 0 cents whatever the field holds.
    val priceCents: Int? = if (paid) {
        price.replace(',', '.').toDoubleOrNull()?.let { Math.round(it * 100).toInt() }
    } else {
        0
    }
    // The send button is enabled only when all of these hold: a film name or a known version, a
    // track name, an author, a 2- or 3-letter lowercase language, a rights choice, the
    // confirmation, a note of at least 10 trimmed characters for the permission option, at least
    // one chosen track, and a price of 0..10000 cents that is above 0 when paid. So 100.01 in a
    // currency is refused.
    val canSend = (existing != null || film.isNotBlank()) &&
        trackTitle.isNotBlank() &&
        author.isNotBlank() &&
        Regex("^[a-z]{2,3}$").matches(lang) &&
        rights != null &&
        confirmed &&
        (rights != "rightsholder_permission" || rightsNote.trim().length >= 10) &&
        chosen.isNotEmpty() &&
        priceCents != null && priceCents in 0..10000 &&
        (!paid || priceCents > 0)

    val scroll = rememberScrollState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(scroll),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack, enabled = step !is Step.Working) {
                Text("←")
            }
            Text(stringResource(R.string.upload_title), style = MaterialTheme.typography.headlineSmall)
        }

        // The step is captured in `s` so the Working and Done branches can read their fields
        // through a smart cast.
        when (val s = step) {
            Step.Checking -> {
                // Fingerprinting a feature film takes a while; show progress.
                Text(
                    stringResource(R.string.upload_checking),
                    style = MaterialTheme.typography.titleMedium,
                )
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            Step.Existing -> {
                // The version is already in the catalog, possibly with tracks.
                val ex = existing
                if (ex != null) {
                    val tracks = ex.tracks
                    Text(
                        stringResource(
                            if (tracks.isEmpty()) R.string.upload_exists_empty else R.string.upload_exists
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(filmName(ex.version), style = MaterialTheme.typography.headlineSmall)
                    // Moves to the form with `existing` still set, so the new tracks go to this
                    // version and its name is shown instead of the film field.
                    Button(onClick = { step = Step.Form }, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.upload_add_yours))
                    }
                    if (tracks.isNotEmpty()) {
                        Text(
                            stringResource(R.string.yum_tracks),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // The track cards are shown for information only; the click handler is
                        // empty.
                        TrackCards(tracks) {}
                    }
                }
            }
            is Step.Working -> {
                Text(s.text, style = MaterialTheme.typography.titleMedium)
                val p = s.progress
                // A null progress shows an indeterminate bar. Preparation starts with null, and
                // the export and upload callbacks then report fractions.
                if (p != null) LinearProgressIndicator(
                    progress = { p },
                    modifier = Modifier.fillMaxWidth(),
                ) else LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            is Step.Done -> {
                // `review` is true when at least one uploaded track came back with status
                // "review".
                Text(
                    stringResource(if (s.review) R.string.upload_review else R.string.upload_done),
                    style = MaterialTheme.typography.titleMedium,
                )
                Button(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.upload_close))
                }
            }
            Step.Form -> {
                if (!title.ready) {
                    Text(stringResource(R.string.upload_not_ready), color = MaterialTheme.colorScheme.error)
                    // Leaves the whole Column body, so for a title that is not ready neither the
                    // form nor the error text below is drawn.
                    return@Column
                }
                Text(stringResource(R.string.upload_intro), style = MaterialTheme.typography.bodyMedium)
                val known = existing
                if (known != null) {
                    // Uploading to a known version; its name is not editable.
                    Text(filmName(known.version), style = MaterialTheme.typography.titleLarge)
                } else {
                    OutlinedTextField(
                        value = film, onValueChange = { film = it },
                        label = { Text(stringResource(R.string.upload_film)) },
                        singleLine = true, modifier = Modifier.fillMaxWidth(),
                    )
                    // The year is asked only in expert mode and only for a new version. Input
                    // keeps digits and at most 4 of them, and an empty year is sent as null.
                    if (expert) {
                        OutlinedTextField(
                            value = year,
                            onValueChange = { year = it.filter(Char::isDigit).take(4) },
                            label = { Text(stringResource(R.string.upload_year)) },
                            singleLine = true, modifier = Modifier.fillMaxWidth(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        )
                    }
                }
                // Switching faces only hides fields. Kind, language, price and licence keep their
                // defaults or the values set in expert mode, and they are sent either way.
                if (!expert) {
                    // Simple face: track name, author and rights.
                    OutlinedTextField(
                        value = trackTitle, onValueChange = { trackTitle = it },
                        label = { Text(stringResource(R.string.upload_track_title)) },
                        singleLine = true, modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = author, onValueChange = { author = it },
                        label = { Text(stringResource(R.string.upload_author)) },
                        singleLine = true, modifier = Modifier.fillMaxWidth(),
                    )
                    // In the simple face, this hint is the only place where the preset language
                    // shows.
                    Text(
                        stringResource(R.string.upload_defaults, langName(lang)),
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(stringResource(R.string.upload_rights), style = MaterialTheme.typography.titleMedium)
                    RIGHTS.forEach { (key, res) ->
                        Choice(stringResource(res), rights == key) { rights = key }
                    }
                    Text(
                        stringResource(R.string.upload_rights_bought),
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The note field appears only for the permission option and must hold at least
                    // 10 trimmed characters before sending. A note typed earlier stays in state
                    // and is sent even after another option is picked.
                    if (rights == "rightsholder_permission") {
                        OutlinedTextField(
                            value = rightsNote, onValueChange = { rightsNote = it },
                            label = { Text(stringResource(R.string.upload_rights_note)) },
                            minLines = 2, modifier = Modifier.fillMaxWidth(),
                        )
                    }
                } else {
                    OutlinedTextField(
                        value = trackTitle, onValueChange = { trackTitle = it },
                        label = { Text(stringResource(R.string.upload_track_title)) },
                        singleLine = true, modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = author, onValueChange = { author = it },
                        label = { Text(stringResource(R.string.upload_author)) },
                        singleLine = true, modifier = Modifier.fillMaxWidth(),
                    )
                    // Language code: lowercase letters, at most 3.
                    OutlinedTextField(
                        value = lang,
                        onValueChange = { lang = it.lowercase().filter(Char::isLetter).take(3) },
                        label = { Text(stringResource(R.string.upload_lang)) },
                        singleLine = true, modifier = Modifier.fillMaxWidth(),
                    )
                    Text(stringResource(R.string.upload_kind), style = MaterialTheme.typography.titleMedium)
                    KINDS.forEach { k -> Choice(kindName(k), kind == k) { kind = k } }
                    Text(stringResource(R.string.upload_rights), style = MaterialTheme.typography.titleMedium)
                    RIGHTS.forEach { (key, res) ->
                        Choice(stringResource(res), rights == key) { rights = key }
                    }
                    Text(
                        stringResource(R.string.upload_rights_bought),
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    if (rights == "rightsholder_permission") {
                        OutlinedTextField(
                            value = rightsNote, onValueChange = { rightsNote = it },
                            label = { Text(stringResource(R.string.upload_rights_note)) },
                            minLines = 2, modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    Text(stringResource(R.string.upload_price), style = MaterialTheme.typography.titleMedium)
                    Choice(stringResource(R.string.yum_free), !paid) { paid = false }
                    Choice(stringResource(R.string.upload_paid), paid) { paid = true }
                    // Paid tracks show the amount and currency instead of the licence list, and
                    // the upload then sends "all-rights-reserved" whatever licence was chosen
                    // before.
                    if (paid) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            OutlinedTextField(
                                value = price,
                                onValueChange = { v -> price = v.filter { it.isDigit() || it == '.' || it == ',' }.take(6) },
                                label = { Text(stringResource(R.string.upload_amount)) },
                                singleLine = true, modifier = Modifier.weight(1f),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            )
                            // Each currency is a text button, and the selected one is drawn in the
                            // primary colour.
                            CURRENCIES.forEach { c ->
                                TextButton(onClick = { currency = c }) {
                                    Text(c, color = if (c == currency) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.outline)
                                }
                            }
                        }
                        Text(
                            stringResource(R.string.upload_paid_note),
                            color = MaterialTheme.colorScheme.outline,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else {
                        Text(stringResource(R.string.upload_license), style = MaterialTheme.typography.titleMedium)
                        FREE_LICENSES.forEach { l ->
                            val label = if (l == "all-rights-reserved") stringResource(R.string.license_all_rights) else l
                            Choice(label, license == l) { license = l }
                        }
                    }
                }
                // Track choice only where the file has more than one audio track.
                if (fileTracks.size > 1) {
                    Text(stringResource(R.string.upload_which_tracks), style = MaterialTheme.typography.titleMedium)
                    fileTracks.forEach { t ->
                        // Only AAC tracks can be exported; others are shown disabled.
                        val supported = t.mime == "audio/mp4a-latm"
                        Row(
                            modifier = Modifier.fillMaxWidth().toggleable(
                                value = t.ordinal in chosen,
                                enabled = supported,
                                onValueChange = { on ->
                                    chosen = if (on) chosen + t.ordinal else chosen - t.ordinal
                                },
                            ),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The checkbox has no own handler, so the row's `toggleable` takes all
                            // clicks and the two can't get out of step.
                            Checkbox(checked = t.ordinal in chosen, onCheckedChange = null, enabled = supported)
                            Text(
                                t.label(ctx) + if (supported) "" else " · " + stringResource(R.string.upload_track_unsupported),
                                modifier = Modifier.padding(start = 8.dp),
                                color = if (supported) MaterialTheme.colorScheme.onSurface
                                else MaterialTheme.colorScheme.outline,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
                // Confirmation required before sending.
                Row(
                    modifier = Modifier.fillMaxWidth().toggleable(
                        value = confirmed, onValueChange = { confirmed = it },
                    ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = confirmed, onCheckedChange = null)
                    Text(
                        stringResource(R.string.upload_confirm),
                        modifier = Modifier.padding(start = 8.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The lambda reads the state values at the moment of the click, so edits made
                // during the upload do not affect it. The callbacks write progress, errors, the
                // matched version and the shrinking selection back into screen state. The
                // coroutine belongs to `rememberCoroutineScope` and ends when the screen leaves
                // composition.
                Button(
                    onClick = { scope.launch { uploadTracks(ctx, title, priceCents,
                        onStep = { step = it }, onError = { error = it },
                        author = author, film = film, year = year, existing = existing,
                        chosen = chosen, fileTracks = fileTracks, lang = lang,
                        trackTitle = trackTitle, kind = kind, rights = rights,
                        rightsNote = rightsNote, paid = paid, license = license,
                        currency = currency,
                        onExisting = { existing = it },
                        onChosen = { chosen = it },
                    ) } },
                    enabled = canSend,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.upload_send)) }
                TextButton(onClick = { expert = !expert }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                    Text(stringResource(
                        if (expert) R.string.upload_simpler else R.string.upload_more
                    ))
                }
            }
        }
        // The error is drawn under every step except the not-ready form, and it is cleared at the
        // start of each upload.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
private fun Choice(label: String, selected: Boolean, onSelect: () -> Unit) {
    // The whole row is the click target, and the radio button has no own handler, so clicking the
    // label selects the option too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onSelect)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Text(label, modifier = Modifier.padding(start = 8.dp), style = MaterialTheme.typography.bodyMedium)
    }
}

/** Two-letter language code for a 2- or 3-letter language tag; null for unknown or "und". */
private fun iso2(code: String?): String? {
    // The tag is lowercased first, and anything not 2–3 letters long, or "und", returns null.
    val c = code?.lowercase()?.takeIf { it.length in 2..3 && it != "und" } ?: return null
    if (c.length == 2) return c
    // A 3-letter tag is matched against each 2-letter ISO code's 3-letter form. For example, "deu"
    // finds "de". `isO3Language` throws for codes that have no 3-letter form, so `runCatching`
    // treats those as no match, and a tag that matches nothing returns null.
    return Locale.getISOLanguages().firstOrNull { iso ->
        runCatching { Locale(iso).isO3Language == c }.getOrDefault(false)
    }
}

/** The language's name in the device language; the code itself when it has none. */
internal fun langName(code: String): String =
    Locale(code).getDisplayLanguage(Locale.getDefault()).takeIf { it.isNotBlank() && it != code } ?: code

/** The film's title with its year and the version's label where known. */
private fun filmName(version: Catalog.Version): String = buildString {
    // For a film titled "Heat" from 1995 with the label "4K", the name is "Heat (1995) · 4K"; a
    // missing year and a blank label are left out.
    append(version.film.title)
    version.film.year?.let { append(" ($it)") }
    if (version.label.isNotBlank()) append(" · ").append(version.label)
}

/**
 * Uploads the chosen audio tracks: the film version first if it isn't known
 * yet, then each chosen track, exported to AAC where needed.
 */
private suspend fun uploadTracks(
    ctx: Context,
    title: Title,
    priceCents: Int?,
    onStep: (Step) -> Unit,
    onError: (String?) -> Unit,
    author: String,
    film: String,
    year: String,
    existing: Catalog.Match?,
    chosen: Set<Int>,
    fileTracks: List<AudioTrackInfo>,
    lang: String,
    trackTitle: String,
    kind: String,
    rights: String?,
    rightsNote: String,
    paid: Boolean,
    license: String,
    currency: String,
    onExisting: (Catalog.Match) -> Unit,
    onChosen: (Set<Int>) -> Unit,
) {
    // The previous error is cleared before anything else, so a retry starts with no message.
    onError(null)
    // The author name is remembered for the next upload.
    ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
        .putString("upload_author", author.trim()).apply()
    // The cache folder is cleared and recreated, so files left by an earlier run can't be sent by
    // mistake. The `finally` block clears it again.
    val dir = File(ctx.cacheDir, "upload").apply { deleteRecursively(); mkdirs() }
    try {
        // Hashes already on the title are used as they are; only an empty list makes the file be
        // read on the IO dispatcher.
        val sourceHashes = title.sourceHashes.ifEmpty {
            withContext(Dispatchers.IO) { loadBlocklistHashes(ctx, title) }
        }
        // With no known version, the film version is created from the fingerprint, the trimmed
        // film name and the year. The year is null when blank, and the label is always sent empty.
        val match = existing ?: run {
            // New film version: upload its fingerprint first.
            onStep(Step.Working(ctx.getString(R.string.upload_step_film), null))
            val fingerprint = Library.get(ctx).fingerprintFile(title.id)
            Catalog.uploadVersion(ctx, fingerprint, film.trim(), year.toIntOrNull(), "", sourceHashes)
                .let { Catalog.Match(it, 0, true, emptyList()) }
        }
        // The match is handed back to the screen at once, so if a later track fails, pressing send
        // again reuses this version instead of creating a second one.
        onExisting(match)
        val version = match.version
        val source = Uri.parse(title.translationUri)
        // The picked track goes first, the other chosen ones follow in file order.
        val ordered = (listOf(title.translationTrack) +
            (chosen - title.translationTrack).sorted()).filter { it in chosen }
        // Starts as the full selection, and each uploaded track is removed so a failure leaves
        // only unsent tracks selected.
        var remaining = chosen
        var review = false
        ordered.forEachIndexed { i, trackIndex ->
            val total = ordered.size
            // With 3 tracks, the first step text starts with "1/3 · "; a single track gets no
            // prefix.
            val prefix = if (total > 1) "${i + 1}/$total · " else ""
            onStep(Step.Working(prefix + ctx.getString(R.string.upload_step_prepare), null))
            // Each track gets its own file named by its index inside the upload folder.
            val file = File(dir, "track$trackIndex.m4a")
            // Only a local file path ending in .m4a with one audio track is copied as it is. Content
            // URIs, other containers and files with several tracks always go through the exporter.
            if (source.scheme == "file" && source.path!!.endsWith(".m4a") && fileTracks.size <= 1) {
                // An imported AAC file is sent as it is.
                withContext(Dispatchers.IO) { copyAudioFile(source, file) }
            } else {
                // The export reports its progress fraction, which is shown on the same preparation
                // text.
                TrackExporter.exportAac(ctx, source, trackIndex, file) { f ->
                    onStep(Step.Working(prefix + ctx.getString(R.string.upload_step_prepare), f))
                }
            }
            // The picked track uses the form's language and name; the others
            // take their own language tag and a generated name.
            val isMain = trackIndex == title.translationTrack
            // The picked track uses the form's language and name. Other tracks take their own tag
            // through `iso2`, fall back to "und", and get a generated name.
            val trackLang = if (isMain) lang
            else iso2(fileTracks.getOrNull(trackIndex)?.language) ?: "und"
            val trackName = if (isMain) trackTitle.trim()
            else ctx.getString(R.string.upload_default_title, langName(trackLang))
            // The upload progress fraction is shown both as the bar and as a whole percentage in
            // the text. For example, 0.42 shows as 42.
            val track = Catalog.uploadTrack(
                ctx,
                Catalog.TrackUpload(
                    version.id,
                    trackLang,
                    kind,
                    trackName,
                    author.trim(),
                    rights!!,
                    rightsNote.trim(),
                    // Paid tracks carry no free licence.
                    if (paid) "all-rights-reserved" else license,
                    priceCents ?: 0,
                    currency,
                    sourceHashes,
                ),
                file,
            ) { f -> onStep(Step.Working(prefix + ctx.getString(R.string.upload_step_track, (100 * f).toInt()), f)) }
            // Once a track comes back as "review", the flag stays set for the rest of the batch
            // and selects the review message at the end.
            if (track.status == "review") review = true
            // Uploaded tracks leave the selection.
            remaining = remaining - trackIndex
            // The shrinking set is written back to the screen after each successful track, so a
            // retry sends only what is left.
            onChosen(remaining)
            // Each temporary file is removed as soon as its track is uploaded, so at most one
            // prepared track lies in the cache at a time.
            file.delete()
        }
        // Done is reached only after every ordered track has been uploaded.
        onStep(Step.Done(review))
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that leaving the screen is not shown as an upload error.
        throw e
    } catch (e: Exception) {
        // Any other failure returns to the form with the values entered so far. A server error
        // coded "blocked" gets its own message, and other errors show their text.
        onStep(Step.Form)
        onError(
            if (e is Catalog.ServerError && e.error == "blocked") {
                ctx.getString(R.string.blocked_upload)
            } else {
                ctx.getString(R.string.upload_failed, e.message ?: e.toString())
            }
        )
    } finally {
        // Runs on success, failure and cancellation alike, so no prepared audio stays in the
        // cache.
        dir.deleteRecursively()
    }
}
