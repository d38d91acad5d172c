package com.calnodor.app.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calnodor.app.R
import com.calnodor.app.cloud.Blocklist
import com.calnodor.app.data.Library
import com.calnodor.app.data.Title
import com.calnodor.app.index.Indexer
import com.calnodor.app.media.MediaInspector
import com.calnodor.app.media.Thumbnails
import com.calnodor.app.pack.Packs
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shared by the UI. It carries the title list and the import in progress,
 * which spans several screens before it becomes a Title.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    val library = Library.get(app)
    val titles: StateFlow<List<Title>> = library.titles

    private val _import = MutableStateFlow(ImportState())
    val importState: StateFlow<ImportState> = _import

    /**
     * Discards every choice, any error and the done flag of the current import.
     */
    fun resetImport() { _import.value = ImportState() }

    /** A movie was picked. */
    fun onMoviePicked(uri: Uri) {
        val ctx = getApplication<Application>()
        // Set before the launch so the UI shows busy at once; an earlier error is cleared.
        _import.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                keepAccess(uri)
                val (tracks, displayName) = withContext(Dispatchers.IO) {
                    MediaInspector.audioTracks(ctx, uri) to MediaInspector.displayName(ctx, uri)
                }
                // A file with no audio keeps the previous movie and tracks in place and only
                // reports the error.
                if (tracks.isEmpty()) {
                    _import.update { it.copy(busy = false, error = ctx.getString(R.string.err_no_audio)) }
                    return@launch
                }
                // Default reference: the first track that is not Russian,
                // otherwise track 0.
                val def = tracks.firstOrNull { it.language?.startsWith("ru") != true }?.ordinal ?: 0
                // Both ordinals start at the default; a separate file keeps its own pick. A track
                // with no language counts as not Russian.
                _import.update {
                    it.copy(
                        busy = false,
                        movieUri = uri,
                        movieTracks = tracks,
                        referenceOrdinal = def,
                        translationOrdinal = if (it.separateTranslationUri != null) it.translationOrdinal else def,
                        name = displayName,
                    )
                }
            } catch (e: Exception) {
                _import.update { it.copy(busy = false, error = ctx.getString(R.string.err_open_file, e.message ?: "")) }
            }
        }
    }

    /** A separate file carries the translation; only its audio tracks are read. */
    fun onTranslationFilePicked(uri: Uri) {
        val ctx = getApplication<Application>()
        viewModelScope.launch {
            try {
                keepAccess(uri)
                val tracks = withContext(Dispatchers.IO) { MediaInspector.audioTracks(ctx, uri) }
                _import.update {
                    // An empty file keeps any earlier separate file and its tracks.
                    if (tracks.isEmpty())
                        it.copy(error = ctx.getString(R.string.err_no_audio_translation))
                    else
                        it.copy(
                            separateTranslationUri = uri,
                            separateTranslationTracks = tracks,
                            // A separate file: take its first track.
                            translationOrdinal = 0,
                            error = null,
                        )
                }
            } catch (e: Exception) {
                _import.update { it.copy(error = ctx.getString(R.string.err_open_translation, e.message ?: "")) }
            }
        }
    }

    /** Drops the separate translation file and goes back to the movie's own tracks. */
    fun useTranslationFromMovie() {
        _import.update { it.copy(separateTranslationUri = null, separateTranslationTracks = emptyList(), translationOrdinal = 0) }
    }

    fun selectTranslation(ordinal: Int) {
        _import.update {
            // Without a separate file, reference and translation are the same track.
            if (it.separateTranslationUri == null) it.copy(referenceOrdinal = ordinal, translationOrdinal = ordinal)
            else it.copy(translationOrdinal = ordinal)
        }
    }

    fun setName(name: String) = _import.update { it.copy(name = name) }

    /**
     * The Title is created, indexing starts in the background,
     * and the import is marked done right away: readiness is a property of
     * the Title.
     */
    fun analyze() {
        // One snapshot is read, so all fields used below agree with each other.
        val im = _import.value
        // Returns with no change if no movie is picked or an ordinal falls outside its track list.
        val movieUri = im.movieUri ?: return
        val refTrack = im.movieTracks.getOrNull(im.referenceOrdinal) ?: return
        val transTrack = im.translationTracks.getOrNull(im.translationOrdinal) ?: return
        val ctx = getApplication<Application>()

        // Without a separate file, the translation is read from the movie itself. The duration
        // comes from the reference track.
        val title = Title(
            id = UUID.randomUUID().toString(),
            name = im.name.ifBlank { ctx.getString(R.string.untitled) },
            movieUri = movieUri.toString(),
            referenceTrack = refTrack.ordinal,
            referenceLabel = refTrack.label(ctx),
            translationUri = (im.separateTranslationUri ?: movieUri).toString(),
            translationTrack = transTrack.ordinal,
            translationLabel = transTrack.label(ctx),
            durationMs = refTrack.durationMs,
            ready = false,
        )
        // Stored first with ready = false, so the list shows it while indexing runs.
        library.put(title)

        Indexer.start(ctx, title)
        Blocklist.hashNew(ctx, title.id)
        // One thumbnail per Title.
        Thumbnails.ensure(ctx, title.id, title.movieUri, title.durationMs)
        // Done is set without waiting for the started work.
        _import.update { it.copy(done = true) }
    }

    fun delete(title: Title) {
        // Indexing for this id is cancelled before its thumbnail, packs and entry are removed.
        Indexer.cancel(title.id)
        Thumbnails.delete(getApplication(), title.id)
        Packs.delete(getApplication(), title.id)
        library.remove(title.id)
    }

    /** Keeps read access to the picked document beyond this session. */
    private fun keepAccess(uri: Uri) {
        // Only read access is kept. A refusal is ignored and the import carries on.
        try {
            getApplication<Application>().contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        } catch (_: SecurityException) {
            // Some providers do not allow keeping access. Not fatal: the
            // file is read now.
        }
    }
}
