/*
 * Maps the catalog's HTTP JSON API onto suspend calls and small data classes. Each call builds a
 * path under baseUrl and sends it through request, multipart, download or deleteWithKey. All four
 * open their connection with open, and all but download's success path read the reply through
 * readJson. Non-2xx replies become ServerError, and replies that are not JSON objects become
 * IOException. Delete keys for comments posted and tracks uploaded from this device are kept in
 * Own, and deletions only start once that key is found. install chains two downloads into a pack
 * folder and registers the result with the Library.
 */
package com.calnodor.app.cloud

import android.content.Context
import android.net.Uri
import com.calnodor.app.BuildConfig
import com.calnodor.app.data.Library
import com.calnodor.app.data.Title
import com.calnodor.core.FingerprintIndex
import com.calnodor.core.FingerprintParams
import com.calnodor.core.HashList
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the catalog server: identifies films from fingerprints, installs a version's
 * fingerprint with a track, searches, and uploads and downloads versions, tracks and comments.
 * Network calls run on `Dispatchers.IO`.
 */
object Catalog {

    /**
     * Base address of the catalog API: the `catalog.url` system property when set, else
     * [BuildConfig.CATALOG_URL]; can be changed at runtime.
     */
    @Volatile
    var baseUrl: String = System.getProperty("catalog.url") ?: BuildConfig.CATALOG_URL

    // ---- Data model ---------------------------------------------------------------------

    data class Film(val id: Long, val title: String, val year: Int?)
    data class Version(val id: Long, val label: String, val durationMs: Long, val film: Film)

    /**
     * Fields from status onward have defaults, which match the fallbacks that track() applies when
     * the server omits them.
     */
    data class Track(
        val id: Long,
        val versionId: Long,
        val lang: String,
        val kind: String,
        val title: String,
        val author: String,
        val license: String,
        val priceCents: Int,
        val currency: String,
        /** Time shift vs the reference, ms. */
        val offsetMs: Long,
        val size: Long,
        val status: String = "published",
        val likes: Int = 0,
        val liked: Boolean = false,
        val comments: Int = 0,
        val mine: Boolean = false,
    ) {
        /**
         * Only an exact price of zero counts as free.
         */
        val free: Boolean get() = priceCents == 0
    }

    /**
     * positionMs is where the submitted fingerprint sits within the version. identify defaults
     * positionSure to true when the server omits it, while versionWithTracks sets position 0 and
     * positionSure false.
     */
    data class Match(val version: Version, val positionMs: Long, val positionSure: Boolean, val tracks: List<Track>)

    data class SearchResult(val version: Version, val tracks: Int, val likes: Int)

    /**
     * match is null when the reply has no match object, and score falls back to 0 when absent.
     */
    data class Identified(val match: Match?, val score: Int)

    data class TrackUpload(
        val versionId: Long,
        val lang: String,
        val kind: String,
        val title: String,
        val author: String,
        val rights: String,
        val rightsNote: String,
        val license: String,
        val priceCents: Int,
        val currency: String,
        /** Hashes of the reference the track was made against; empty when none was declared. */
        val sourceHashes: List<String> = emptyList(),
    )

    /** Failure the backend answered gracefully — `{error, message}` with a non-2xx status. */
    class ServerError(val code: Int, val error: String, message: String) : IOException(message.ifEmpty { "$code $error" })

    // ---- API ------------------------------------------------------------------------------

    suspend fun comments(context: Context, trackId: Long): List<Comment> = withContext(Dispatchers.IO) {
        // Comments parsed here keep the server's mine flag as sent; commentsMarked recomputes it
        // from the keys stored on this device.
        val json = request(context, "GET", "/v1/tracks/$trackId/comments", null, null)
        // getJSONArray throws JSONException when the reply lacks a comments array, so the call
        // fails instead of returning an empty list.
        val array = json.getJSONArray("comments")
        (0 until array.length()).map { comment(array.getJSONObject(it)) }
    }

    suspend fun addComment(context: Context, trackId: Long, name: String, text: String): Comment =
        withContext(Dispatchers.IO) {
            // A fresh key is created for every comment and sent with it, so later deletion depends
            // on this device holding that exact key.
            val key = Own.newKey()
            val body = JSONObject().put("name", name).put("text", text).put("delete_key", key)
                .toString().toByteArray()
            val json = request(context, "POST", "/v1/tracks/$trackId/comments",
                "application/json") { it.write(body) }
            val comment = comment(json)
            // Remember the delete key so this device can remove its own comment later
            Own.keepComment(context, comment.id, key)
            // The result is marked mine whatever the server reported, since this device just
            // created it.
            comment.copy(mine = true)
        }

    suspend fun deleteComment(context: Context, id: Long) = withContext(Dispatchers.IO) {
        // Without a stored key the call throws before any network request is made.
        val key = Own.commentKey(context, id) ?: throw IOException("not yours")
        deleteWithKey(context, "/v1/comments/$id", key)
        // The key is dropped only after deleteWithKey returns; a ServerError throws first and
        // leaves the key in place for another attempt.
        Own.forgetComment(context, id)
    }

    suspend fun deleteTrack(context: Context, trackId: Long) = withContext(Dispatchers.IO) {
        val key = Own.trackKey(context, trackId) ?: throw IOException("not yours")
        deleteWithKey(context, "/v1/tracks/$trackId", key)
        Own.forgetTrack(context, trackId)
    }

    suspend fun identify(context: Context, hashes: HashList): Identified = withContext(Dispatchers.IO) {
        // Each entry is sent as two big-endian ints: hash, then frame
        val payload = ByteArrayOutputStream(hashes.size * 8)
        // Two 4-byte ints per entry match the 8 bytes per entry the buffer was sized for, so 1,000
        // entries give an 8,000-byte body.
        DataOutputStream(payload).use { out ->
            for (i in 0 until hashes.size) {
                out.writeInt(hashes.hashes[i])
                out.writeInt(hashes.frames[i])
            }
        }
        val json = request(context, "POST", "/v1/identify", "application/octet-stream") {
            it.write(payload.toByteArray())
        }
        // optJSONObject gives null both when match is absent and when it is JSON null, and either
        // case yields an Identified with no match.
        val matchJson = json.optJSONObject("match")
        val match = matchJson?.let {
            Match(version(it.getJSONObject("version")), it.getLong("positionMs"),
                it.optBoolean("positionSure", true),
                tracks(json.optJSONArray("tracks")))
        }
        Identified(match, json.optInt("score"))
    }

    /** Downloads the version's fingerprint index and the track audio into a pack and adds it to the library. */
    suspend fun install(context: Context, version: Version, track: Track,
                        onProgress: (Float) -> Unit): Title = withContext(Dispatchers.IO) {
        val library = Library.get(context)
        // The pack id combines version and track ids, so installing the same pair again reuses the
        // same folder after wiping it.
        val id = "cloud-v${version.id}-t${track.id}"
        val root = File(context.filesDir, "packs/$id")
        root.deleteRecursively()
        root.mkdirs()
        try {
            val indexFile = File(root, "index.cvfp")
            // Progress is weighted: the index fills 0 to 0.3 and the audio 0.3 to 1.0. Half the
            // audio, for example, reports 0.5 × 0.7 + 0.3 = 0.65.
            download(context, "/v1/versions/${version.id}/fingerprint", indexFile) {
                onProgress(it * 0.3f)
            }
            // The index is parsed before the audio is fetched, so an unreadable index aborts the
            // install without downloading any audio.
            val index = indexFile.inputStream().buffered().use { FingerprintIndex.readFrom(it) }
            val media = File(root, "track.m4a")
            download(context, "/v1/tracks/${track.id}/audio", media) {
                onProgress(it * 0.7f + 0.3f)
            }
            library.saveIndex(id, index)
            // After saveIndex the downloaded index file is removed, leaving track.m4a in the pack
            // folder.
            indexFile.delete()
            val label = "${track.title} · ${track.author}"
            val title = Title(
                id,
                "${version.film.title}${version.film.year?.let { " ($it)" } ?: ""}",
                "",
                0,
                label,
                Uri.fromFile(media).toString(),
                0,
                label,
                version.durationMs,
                0L,
                true,
                listOf(FileHash.of(media)),
                version.id,
            )
            library.put(title)
            return@withContext title
        } catch (error: Exception) {
            root.deleteRecursively()
            throw error
        }
    }


    /** Identifies three windows of the fingerprint and keeps the version most of them agree on. */
    suspend fun findVersion(context: Context, index: FingerprintIndex): Match? {
        // 10 s of 32 ms frames.
        val frames = Math.round(10_000 / FingerprintParams.FRAME_MS).toInt()
        // Window starts sit at 25%, 50% and 75% of the fingerprint; with 10,000 frames they are
        // 2,500, 5,000 and 7,500. Windows running past frameCount are dropped, and distinct
        // removes repeats in very short fingerprints. A match counts only within 2,000 ms of its
        // window's start: at 32 ms frames, start 2,500 expects about 80,000 ms. Two agreeing
        // windows are needed, or one if only one window fits. A fingerprint too short for any
        // window yields null, and so does a 1-1-1 split.
        val windows = listOf(0.25, 0.5, 0.75).map { (index.frameCount * it).toInt() }
            .filter { it + frames <= index.frameCount }
            .distinct()
        // Each opinion asks about one window of the same fingerprint.
        val votes = windows.mapNotNull { start ->
            identify(context, index.pairs(start, start + frames)).match
                ?.takeIf { m -> abs(m.positionMs - Math.round(start * FingerprintParams.FRAME_MS)) <= 2_000 }
        }.groupBy { it.version.id }
        // Several opinions, one answer: a single window can match by fluke.
        return votes.maxByOrNull { it.value.size }
            ?.takeIf { it.value.size >= minOf(2, windows.size) }?.value?.first()
    }

    /** Searches the catalog by title. */
    suspend fun search(context: Context, query: String): List<SearchResult> = withContext(Dispatchers.IO) {
        // The query is URL-encoded as UTF-8, so spaces become "+" and characters like "&" cannot
        // break out of the q parameter.
        val j = request(context, "GET", "/search?q=${java.net.URLEncoder.encode(query, "UTF-8")}", null, null)
        (0 until j.getJSONArray("matches").length()).map {
            // Each match object is parsed directly as a version, with the track and like counts
            // defaulting to 0 when missing.
            val m = j.getJSONArray("matches").getJSONObject(it)
            SearchResult(version(m), m.optInt("tracks"), m.optInt("likes"))
        }
    }

    /**
     * A reply without a tracks array gives an empty list through tracks(null).
     */
    suspend fun tracks(context: Context, versionId: Long): List<Track> =
        withContext(Dispatchers.IO) { tracks(request(context, "GET", "/versions/$versionId/tracks", null, null).optJSONArray("tracks")) }

    suspend fun like(context: Context, trackId: Long, liked: Boolean): Pair<Boolean, Int> = withContext(Dispatchers.IO) {
        // The desired state is sent, not a toggle, so repeating the same call asks for the same
        // result.
        val j = request(context, "POST", "/tracks/$trackId/like", "application/json") {
            it.write("""{"on":${liked}}""".toByteArray())
        }
        // The returned pair is the server's view of the like state and the total count, which the
        // caller can show instead of guessing locally.
        j.getBoolean("liked") to j.getInt("likes")
    }

    fun precheck(context: Context, titleId: String, index: FingerprintIndex) {
        val app = context.applicationContext
        // Fire-and-forget on the application context, so no Activity is held while it runs. The
        // title gets the version's id only when a version with at least one track is found.
        // Any failure leaves the title unchanged.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // When no version is agreed on, or the agreed version has no tracks, the job ends
                // without touching the library.
                val match = findVersion(app, index) ?: return@launch
                if (match.tracks.isEmpty()) return@launch
                val library = Library.get(app)
                // A null from library.get, for example after the title was removed meanwhile,
                // leaves nothing to write.
                library.get(titleId)?.let { library.put(it.copy(catalogVersionId = match.version.id)) }
            } catch (_: Exception) {
                // best-effort
            }
        }
    }

    /**
     * No playback position is known when fetching by id, so the Match carries position 0, marked
     * as not sure.
     */
    suspend fun versionWithTracks(context: Context, versionId: Long): Match? = withContext(Dispatchers.IO) {
        val j = request(context, "GET", "/versions/$versionId", null, null)
        val f = j.getJSONObject("film")

        val arr = j.optJSONArray("tracks")
        // The !! runs only when the array's length was positive, so a missing tracks array simply
        // yields an empty list.
        val tracks = (0 until (arr?.length() ?: 0)).map {
            track(arr!!.getJSONObject(it))
        }

        // The version is built inline from the same fields version() reads; year becomes null when
        // the film's year is missing or JSON null.
        Match(
            version = Version(
                id = j.getLong("id"),
                label = j.optString("label"),
                durationMs = j.optLong("durationMs"),
                film = Film(
                    id = f.getLong("id"),
                    title = f.getString("title"),
                    year = f.optInt("year").takeIf { !f.isNull("year") }
                )
            ),
            positionMs = 0,
            positionSure = false,
            tracks = tracks
        )
    }

    /** Reports a comment with a reason. */
    suspend fun reportComment(context: Context, id: Long, reason: String) {
        withContext(Dispatchers.IO) {
            // The reply is still parsed, so a non-2xx answer throws ServerError; its content is
            // otherwise ignored.
            request(context, "POST", "/comments/$id/report", "application/json", {
                it.write(JSONObject().put("reason", reason).toString().toByteArray())
            })
        }
    }

    /** [Comment] from the backend, with `mine` recovered by checking the delete-key on this phone. */
    fun commentsMarked(context: Context, list: List<Comment>): List<Comment> =
        list.map { it.copy(mine = Own.commentKey(context, it.id) != null) }

    /** Creates a version from a fingerprint file and returns it. */
    suspend fun uploadVersion(
        context: Context,
        fingerprint: File,
        title: String,
        year: Int?,
        label: String?,
        sourceHashes: List<String> = emptyList(),
    ): Version = withContext(Dispatchers.IO) {
        // An empty progress callback is passed, so the fingerprint upload reports no progress.
        val j = multipart(
            context, "/versions",
            buildMap {
                put("title", title)
                // A null year is left out of the form entirely, while label is always sent, as an
                // empty string when null.
                year?.let { put("year", it.toString()) }
                put("label", label.orEmpty())
                // Names the reference the dub was made against.
                if (sourceHashes.isNotEmpty()) put("sourceHashes", sourceHashes.joinToString(","))
            },
            "fingerprint", fingerprint, "application/octet-stream",
        ) {}
        // The created version arrives nested under a version key in the reply.
        version(j.getJSONObject("version"))
    }

    /** Uploads a dub's audio and returns the created track. */
    suspend fun uploadTrack(
        context: Context,
        t: TrackUpload,
        audio: File,
        onProgress: (Float) -> Unit,
    ): Track = withContext(Dispatchers.IO) {
        // sourceHashes is always sent here, as an empty string when the list is empty, whereas
        // uploadVersion omits the field then.
        val j = multipart(
            context, "/versions/${t.versionId}/tracks",
            mapOf(
                "lang" to t.lang, "kind" to t.kind, "title" to t.title, "author" to t.author,
                "rights" to t.rights, "rightsNote" to t.rightsNote, "license" to t.license,
                "priceCents" to t.priceCents.toString(), "currency" to t.currency,
                // Comma-separated — the same convention the title endpoint uses.
                "sourceHashes" to t.sourceHashes.joinToString(","),
            ),
            "audio", audio, "application/octet-stream", onProgress,
        )
        // For tracks the delete key comes from the server reply rather than being generated on the
        // device as it is for comments.
        Own.keepTrack(context, j.getLong("id"), j.getString("deleteKey"))
        // The same reply object that carried the delete key is parsed as the track.
        track(j)
    }

    /**
     * What is kept on this phone: the delete keys of the works uploaded from it, and the likes
     * given here. They live only in local preferences.
     */
    object Own {
        /**
         * One preferences file holds everything, with entries told apart by prefix: t plus the id
         * for track keys, c for comment keys and l for likes.
         */
        private fun prefs(context: Context) =
            context.applicationContext.getSharedPreferences("catalog_own", Context.MODE_PRIVATE)

        /** 32 random bytes as lowercase hex. */
        fun newKey(): String {
            // A new SecureRandom is created for each key. 32 bytes become 64 hex characters.
            val bytes = ByteArray(32)
            SecureRandom().nextBytes(bytes)
            // Formatting a Byte with %02x gives its unsigned value, so a byte of -1 prints as
            // "ff".
            return bytes.joinToString("") { "%02x".format(it) }
        }

        /**
         * apply writes to disk asynchronously, but the in-memory value is readable through
         * trackKey straight away.
         */
        fun keepTrack(context: Context, id: Long, key: String) =
            prefs(context).edit().putString("t$id", key).apply()

        fun trackKey(context: Context, id: Long): String? = prefs(context).getString("t$id", null)

        fun forgetTrack(context: Context, id: Long) =
            prefs(context).edit().remove("t$id").apply()

        fun keepComment(context: Context, id: Long, key: String) =
            prefs(context).edit().putString("c$id", key).apply()

        fun commentKey(context: Context, id: Long): String? = prefs(context).getString("c$id", null)

        fun forgetComment(context: Context, id: Long) =
            prefs(context).edit().remove("c$id").apply()

        fun liked(context: Context, id: Long): Boolean = prefs(context).getBoolean("l$id", false)

        fun setLiked(context: Context, id: Long, liked: Boolean) {
            // Unliking removes the entry instead of storing false, since liked() already defaults
            // to false for missing entries.
            prefs(context).edit().apply { if (liked) putBoolean("l$id", true) else remove("l$id") }.apply()
        }

        /** Removes the `device_id` kept in the settings. */
        fun forgetOldInstallId(context: Context) {
            context.applicationContext
                .getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().remove("device_id").apply()
        }
    }

    /** A comment on a track. */
    data class Comment(
        val id: Long,
        val trackId: Long,
        val name: String,
        val text: String,
        val createdAt: String,
        val mine: Boolean,
    )

    /**
     * Trailing slashes are trimmed from baseUrl, so a base ending in "/api/" joined with
     * "/search?q=x" gives exactly one slash before "search".
     */
    private fun open(context: Context, method: String, path: String): HttpURLConnection =
        (URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            /**
             * Each connection gets a 15 s connect timeout and a 60 s read timeout; multipart
             * raises the read timeout afterwards for uploads.
             */
            connectTimeout = 15_000
            readTimeout = 60_000
            setRequestProperty("User-Agent", "umoovy-android/0.7.2-prototype")
        }

    internal fun request(
        context: Context,
        method: String,
        path: String,
        contentType: String?,
        body: ((OutputStream) -> Unit)?,
    ): JSONObject {
        val connection = open(context, method, path)
        return try {
            // Output is enabled only when a body writer is given, so GET requests send no body.
            // use closes the stream before the reply is read.
            if (body != null) {
                connection.doOutput = true
                if (contentType != null) connection.setRequestProperty("Content-Type", contentType)
                connection.outputStream.use(body)
            }
            connection.readJson()
        } finally {
            // disconnect runs whether the request succeeds, the server answers with an error, or
            // parsing throws.
            connection.disconnect()
        }
    }

    private fun HttpURLConnection.readJson(): JSONObject {
        // Reading responseCode completes the request, so everything written to the body must
        // already be sent.
        val code = responseCode
        // Success bodies come from inputStream and failure bodies from errorStream; errorStream
        // can be null, and both cases end as empty text.
        val text = (if (code in 200..299) inputStream else errorStream)?.use { stream ->
            String(stream.readBytes(), Charsets.UTF_8)
        }.orEmpty()
        // Text that is not a JSON object, such as an HTML error page or an empty body, yields null
        // instead of throwing.
        val json = runCatching { JSONObject(text) }.getOrNull()
        // A 503 with an HTML body, for example, throws ServerError(503, "http", ""), whose message
        // becomes "503 http".
        if (code !in 200..299) throw ServerError(code, json?.optString("error") ?: "http", json?.optString("message") ?: "")
        return json ?: throw IOException("Bad answer from the catalog")
    }

    // ---- HTTP ----------------------------------------------------------------------------

    internal suspend fun multipart(
        context: Context,
        path: String,
        fields: Map<String, String>,
        fileField: String,
        file: File,
        mime: String,
        onProgress: (Float) -> Unit,
    ): JSONObject {
        // The boundary is a random UUID without dashes behind a fixed prefix, so it is unlikely to
        // appear inside the uploaded file.
        val boundary = "umoovy" + UUID.randomUUID().toString().replace("-", "")
        val head = StringBuilder()
        // Each field becomes its own form-data part, with its value written as given.
        val fieldsText = fields.entries.joinToString("") { (key, value) ->
            "--$boundary\r\nContent-Disposition: form-data; name=\"$key\"\r\n\r\n$value\r\n"
        }
        head.append(fieldsText)
        head.append("--$boundary\r\nContent-Disposition: form-data; name=\"$fileField\"; filename=\"${file.name}\"\r\n")
        head.append("Content-Type: $mime\r\n\r\n")
        val headBytes = head.toString().toByteArray()
        // The tail ends the file part and closes the multipart body with the final boundary
        // marker.
        val tail = "\r\n--$boundary--\r\n".toByteArray()

        val connection = open(context, "POST", path)
        // Uploads get a five-minute read timeout, since the server answers only after receiving
        // the whole file.
        connection.readTimeout = 300_000
        return try {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // The declared length must equal the head, file and tail bytes actually written.
            // Fixed-length streaming lets the body stream without being held in memory.
            connection.setFixedLengthStreamingMode(headBytes.size + file.length() + tail.size)
            connection.outputStream.use { out ->
                out.write(headBytes)
                // An empty file counts as 1 byte so the progress division never divides by zero.
                val total = file.length().coerceAtLeast(1)
                var sent = 0L
                file.inputStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // Cancellation is checked before each 64 KB chunk; a cancelled upload
                        // throws, and the finally block disconnects.
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        sent += read
                        // Progress covers only the file bytes. After three 64 KiB chunks of a 256
                        // KiB file it reports 0.75.
                        onProgress((sent.toFloat() / total).coerceAtMost(1f))
                    }
                }
                out.write(tail)
            }
            connection.readJson()
        } finally {
            connection.disconnect()
        }
    }

    private suspend fun download(
        context: Context,
        path: String,
        dest: File,
        onProgress: (Float) -> Unit,
    ) {
        val connection = open(context, "GET", path)
        try {
            // For a non-2xx status, readJson is called only to throw the matching ServerError, so
            // no error body is written into dest.
            if (connection.responseCode !in 200..299) connection.readJson() // throws the error
            // contentLengthLong is -1 when the server sends no length. Clamping to 1 avoids
            // division by zero, but progress then jumps to 1 after the first bytes.
            val total = connection.contentLengthLong.coerceAtLeast(1)
            connection.inputStream.use { input ->
                dest.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var received = 0L
                    while (true) {
                        // Cancellation is checked between chunks; the exception leaves a partial
                        // dest file, which install deletes along with the pack.
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        received += read
                        onProgress((received.toFloat() / total).coerceAtMost(1f))
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    // ---- Parsing ---------------------------------------------------------------------------

    internal fun version(j: JSONObject): Version {
        val film = j.getJSONObject("film")
        return Version(
            j.getLong("id"), j.optString("label"), j.optLong("durationMs"),
            Film(film.getLong("id"), film.getString("title"), if (film.isNull("year")) null else film.getInt("year")),
        )
    }

    /**
     * id, versionId, lang, kind, title, author and license are required and throw when missing.
     * The rest default to 0, false, EUR or published.
     */
    internal fun track(j: JSONObject) = Track(
        j.getLong("id"), j.getLong("versionId"), j.getString("lang"), j.getString("kind"),
        j.getString("title"), j.getString("author"), j.getString("license"),
        j.optInt("priceCents"), j.optString("currency", "EUR"), j.optLong("offsetMs"),
        j.optLong("size"), j.optString("status", "published"),
        j.optInt("likes"), j.optBoolean("liked"), j.optInt("comments"), j.optBoolean("mine"),
    )

    /**
     * A null array gives an empty list; the !! only runs when the length was positive.
     */
    internal fun tracks(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { track(array!!.getJSONObject(it)) }

    /**
     * Only id, trackId and text are required; a missing name or date becomes an empty string.
     */
    private fun comment(j: JSONObject) = Comment(
        j.getLong("id"), j.getLong("trackId"), j.optString("name"), j.getString("text"),
        j.optString("createdAt"), j.optBoolean("mine"),
    )

    /** Deletion without an account — the delete key stored on this phone authorises it. */
    private fun deleteWithKey(context: Context, path: String, key: String) {
        val connection = open(context, "DELETE", path)
        // The key travels in a request header and no body is sent; a rejected key surfaces as a
        // ServerError from readJson.
        connection.setRequestProperty("X-Delete-Key", key)
        try { connection.readJson() } finally { connection.disconnect() }
    }
}
