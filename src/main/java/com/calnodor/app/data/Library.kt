/*
 * Keeps the list of titles in memory as a StateFlow and mirrors every change to a JSON file in app
 * storage, while fingerprint indexes live as separate per-id files and four settings live in
 * shared preferences. The list is read from disk once, when the object is built. put and remove
 * replace the whole list and then rewrite the file. Both file writers write a temporary file and
 * rename it over the target. One shared instance comes from the companion's get.
 */
package com.calnodor.app.data

import android.content.Context

import com.calnodor.core.FingerprintIndex

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import org.json.JSONArray
import org.json.JSONObject

/** Persistent store of titles: descriptors as JSON, fingerprints as files. */
class Library(context: Context) {
    private val dir = context.applicationContext.filesDir
    private val file = File(dir, "library.json")
    /**
     * mkdirs runs at construction so saveIndex can later write into this directory.
     */
    private val fingerprintDir = File(dir, "fingerprints").also { it.mkdirs() }
    private val prefs = context.applicationContext
        .getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * load reads file, so this field must stay below it; an absent file gives an empty list, and
     * malformed JSON throws from the constructor.
     */
    private val _titles = MutableStateFlow(load())
    val titles: StateFlow<List<Title>> = _titles

    /** Sync step, ms. */
    var syncStepMs: Long
        get() = prefs.getLong("sync_step_ms", 2000)
        set(value) = prefs.edit().putLong("sync_step_ms", value).apply()

    /** Whether debug information is shown. */
    var showDebug: Boolean
        get() = prefs.getBoolean("show_debug", false)
        set(value) = prefs.edit().putBoolean("show_debug", value).apply()

    /** Headphone latency compensation, ms. */
    var headphoneLatencyMs: Long
        get() = prefs.getLong("headphone_latency_ms", 0)
        set(value) = prefs.edit().putLong("headphone_latency_ms", value).apply()

    /** Seek lead, ms. */
    var seekLeadMs: Long
        get() = prefs.getLong("seek_lead_ms", 300)
        set(value) = prefs.edit().putLong("seek_lead_ms", value).apply()

    /**
     * Reads the current snapshot without taking the lock.
     */
    operator fun get(id: String): Title? = _titles.value.find { it.id == id }

    @Synchronized
    fun put(title: Title) {
        // Drops any entry with the same id and appends, so a replaced title moves to the end: [a,
        // b, c] put b' gives [a, c, b'].
        _titles.value = _titles.value.filter { it.id != title.id } + title
        save()
    }

    @Synchronized
    fun remove(id: String) {
        _titles.value = _titles.value.filter { it.id != id }
        fingerprintFile(id).delete()
        save()
    }

    /**
     * Does nothing when no title has this id.
     */
    fun updateManualOffset(id: String, offsetMs: Long) {
        get(id)?.let { put(it.copy(manualOffsetMs = offsetMs)) }
    }

    fun fingerprintFile(id: String) = File(fingerprintDir, "$id.cvfp")

    /**
     * The index is fully written to "<id>.tmp" before being renamed to "<id>.cvfp".
     */
    fun saveIndex(id: String, index: FingerprintIndex) {
        val tmp = File(fingerprintDir, "$id.tmp")
        tmp.outputStream().buffered().use(index::writeTo)
        tmp.renameTo(fingerprintFile(id))
    }

    /**
     * Throws if no fingerprint file exists for this id.
     */
    fun loadIndex(id: String): FingerprintIndex =
        fingerprintFile(id).inputStream().buffered().use(FingerprintIndex.Companion::readFrom)

    /**
     * Required keys throw JSONException when absent; optional ones default to empty strings, zero,
     * ready true, an empty hash list and a null version id.
     */
    private fun load(): List<Title> {
        if (!file.exists()) return emptyList()
        val array = JSONArray(file.readText())
        return (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            Title(
                id = o.getString("id"),
                name = o.getString("name"),
                movieUri = o.getString("movieUri"),
                referenceTrack = o.getInt("referenceTrack"),
                referenceLabel = o.optString("referenceLabel"),
                translationUri = o.getString("translationUri"),
                translationTrack = o.getInt("translationTrack"),
                translationLabel = o.optString("translationLabel"),
                durationMs = o.optLong("durationMs"),
                manualOffsetMs = o.optLong("manualOffsetMs"),
                ready = o.optBoolean("ready", true),
                sourceHashes = o.optJSONArray("sourceHashes")?.let { a ->
                    (0 until a.length()).map { a.getString(it) }
                } ?: emptyList(),
                catalogVersionId = o.takeIf { it.has("catalogVersionId") }
                    ?.getLong("catalogVersionId"),
            )
        }
    }

    private fun save() {
        val array = JSONArray()
        for (t in _titles.value) {
            array.put(JSONObject().apply {
                put("id", t.id); put("name", t.name)
                put("movieUri", t.movieUri); put("referenceTrack", t.referenceTrack)
                put("referenceLabel", t.referenceLabel); put("translationUri", t.translationUri)
                put("translationTrack", t.translationTrack); put("translationLabel", t.translationLabel)
                put("durationMs", t.durationMs); put("manualOffsetMs", t.manualOffsetMs)
                put("ready", t.ready)
                put("sourceHashes", JSONArray(t.sourceHashes))
                // The key is omitted when null, which load reads back as null.
                t.catalogVersionId?.let { put("catalogVersionId", it) }
            })
        }
        val tmp = File(dir, "library.json.tmp")
        tmp.writeText(array.toString())
        tmp.renameTo(file)
    }

    companion object {
        /**
         * Volatile plus the second check inside synchronized ensures only one Library is built;
         * the application context is used, so the caller's context is not retained.
         */
        @Volatile private var instance: Library? = null
        fun get(context: Context) =
            instance ?: synchronized(this) { instance ?: Library(context).also { instance = it } }
    }
}
