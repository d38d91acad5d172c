/*
 * Keeps an in-memory set of blocked hashes that titles are checked against. The set is loaded
 * first from a cached JSON file, then refreshed from the catalog server when the cache is missing
 * or over an hour old. start must run before blocked gives useful answers. It also launches a
 * background pass that hashes library titles lacking hashes, and hashNew does the same for one
 * title. All network and hashing work runs on one IO scope whose SupervisorJob keeps one failed
 * job from cancelling the others.
 */
package com.calnodor.app.cloud

import android.content.Context
import android.net.Uri
import android.util.Log
import com.calnodor.app.data.Library
import com.calnodor.app.data.Title
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The set of blocked content hashes, fetched from the catalog server and cached in
 *  `blocklist.json`. */
object Blocklist {
    private const val TAG = "CalnoDorSync"
    /**
     * One hour: 60 × 60 × 1000 = 3,600,000 ms.
     */
    private const val REFRESH_MS = 60L * 60 * 1000

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _hashes = MutableStateFlow<Set<String>>(emptySet())
    val hashes: StateFlow<Set<String>> = _hashes

    /** True when any of the title's source hashes is on the blocklist. */
    fun blocked(title: Title): Boolean = title.sourceHashes.any { it in _hashes.value }

    @Volatile private var started = false
    fun start(context: Context) {
        // Later calls return at once, so the cache read and background work run once per process.
        if (started) return
        started = true
        val app = context.applicationContext
        Catalog.Own.forgetOldInstallId(app)
        val file = File(app.filesDir, "blocklist.json")
        // A missing or malformed cache throws and is ignored, leaving the set empty until a
        // refresh succeeds.
        runCatching { _hashes.value = parse(file.readText()) }
        scope.launch {
            // hashMissing runs whether or not a refresh happened, since refresh catches its own
            // errors.
            if (!file.exists() || System.currentTimeMillis() - file.lastModified() > REFRESH_MS)
                refresh(file)
            hashMissing(app)
        }
    }

    private fun refresh(cache: File) {
        try {
            val conn = (URL("${Catalog.baseUrl.trimEnd('/')}/v1/blocklist")
                .openConnection() as HttpURLConnection).apply { connectTimeout = 15_000; readTimeout = 30_000 }
            try {
                // Any status other than 200 leaves both the current set and the cache file
                // untouched.
                if (conn.responseCode == 200) conn.inputStream.use {
                    String(it.readBytes(), Charsets.UTF_8)
                }.also {
                    // Bad JSON makes parse throw before the set or the cache changes.
                    _hashes.value = parse(it)
                    cache.writeText(it)
                }
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            Log.i(TAG, "blocklist not refreshed: ${e.message}")
        }
    }

    private fun parse(json: String): Set<String> {
        // Expects an object whose "hashes" array holds strings; a missing key throws.
        val arr = JSONObject(json).getJSONArray("hashes")
        return (0 until arr.length()).map { arr.getString(it) }.toSet()
    }

    /** Hashes of a title's movie and translation files; files that can't be hashed are skipped. */
    fun hashesOf(context: Context, title: Title): List<String> =
        listOfNotNull(title.movieUri, title.translationUri)
            .filter { it.isNotBlank() }
            .distinct()
            .mapNotNull { FileHash.of(context, Uri.parse(it)) }

    /** Hashes every title that has none yet; a title whose files can't be hashed stays without. */
    private fun hashMissing(context: Context) {
        val library = Library.get(context)
        for (title in library.titles.value) {
            if (title.sourceHashes.isNotEmpty()) continue
            val hashes = hashesOf(context, title)
            // Re-reads the title by id so the copy starts from its stored state, and a title
            // deleted meanwhile is skipped.
            if (hashes.isNotEmpty()) library.get(title.id)?.let {
                library.put(it.copy(sourceHashes = hashes))
            }
        }
    }

    /** Hashes a freshly imported title in the background. */
    fun hashNew(context: Context, titleId: String) {
        val app = context.applicationContext
        scope.launch {
            val library = Library.get(app)
            val title = library.get(titleId) ?: return@launch
            val hashes = hashesOf(app, title)
            // Unlike hashMissing, this stores the result even when the list is empty.
            library.get(titleId)?.let { library.put(it.copy(sourceHashes = hashes)) }
        }
    }
}
