/*
 * Turns a custom-scheme link into a download URL and optional zip password, downloads the zip into
 * a cache scratch directory, flattens its entries into one folder and reads the manifest into an
 * Opened value. install then commits one chosen track as a library Title: it moves the audio into
 * app storage, saves the fingerprint index and deletes the scratch directory. So open must come
 * before install, and each Opened serves one install. delete removes an installed pack's folder by
 * title id.
 */
package com.calnodor.app.pack

import android.content.Context
import android.net.Uri
import com.calnodor.app.cloud.FileHash
import com.calnodor.app.data.Library
import com.calnodor.app.data.Title
import com.calnodor.core.FingerprintIndex
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import net.lingala.zip4j.ZipFile
import org.json.JSONObject

/**
 * Downloading and installing packs: a zip, optionally password-protected, holding a manifest,
 * a fingerprint index and audio tracks.
 */
object Packs {
    /**
     * optInt gives 0 when "format" is missing, so a manifest without it is rejected too.
     */
    private const val FORMAT = 1

    data class Link(val url: String, val password: String?)

    /** What a zip unpacks into, before anything is committed to the catalogue. */
    data class Opened(
        val dir: File,
        val id: String,
        val name: String,
        val durationMs: Long,
        val index: File,
        val tracks: List<Track>,
    )

    data class Track(val lang: String, val label: String, val file: File)

    class BadArchive(cause: Throwable) : IOException(cause)

    fun parseLink(text: String): Link? {
        val uri = runCatching { Uri.parse(text.trim()) }.getOrNull() ?: return null
        if (uri.scheme != "umoovy" || uri.host != "pack") return null
        val url = uri.getQueryParameter("u")?.takeIf { it.startsWith("https://") || isLocalDev(it) }
            ?: return null
        return Link(url, uri.getQueryParameter("p")?.takeIf { it.isNotEmpty() })
    }

    private fun isLocalDev(url: String) = url.startsWith("http://10.0.2.2:") || url.startsWith("http://localhost:")

    suspend fun open(context: Context, link: Link, onProgress: (Float) -> Unit): Opened = withContext(Dispatchers.IO) {
        // Wiped first so files from an earlier open cannot mix with this pack's files.
        val work = File(context.cacheDir, "pack-download").apply { deleteRecursively(); mkdirs() }
        val archive = File(work, "pack.zip")
        download(link.url, archive, onProgress)

        val out = File(work, "files").apply { mkdirs() }
        // Entries extract by name into a fresh directory — an entry naming ../ must not be able to
        // climb out of it (zip-slip).
        try {
            ZipFile(archive, link.password?.toCharArray()).use { zip ->
                for (header in zip.fileHeaders) {
                    // Only the last path segment is kept, so "media/en.m4a" extracts as "en.m4a".
                    // Entries from different folders with the same base name land on the same
                    // path.
                    val name = File(header.fileName).name
                    if (header.isDirectory || name.isEmpty()) continue
                    zip.extractFile(header, out.path, name)
                }
            }
        } catch (e: Exception) {
            // Zip failures, including a wrong or missing password, surface as BadArchive. Download
            // and manifest errors stay plain IOExceptions.
            throw BadArchive(e)
        }
        archive.delete()

        val manifest = JSONObject(File(out, "manifest.json").readText())
        if (manifest.optInt("format") != FORMAT) {
            throw IOException("Unsupported pack format ${manifest.optInt("format")}")
        }
        val tracksJson = manifest.getJSONArray("tracks")
        val tracks = (0 until tracksJson.length()).map { i ->
            val t = tracksJson.getJSONObject(i)
            // Label falls back to lang. The file name is cut to its base name to match the
            // flattened extraction above.
            Track(t.getString("lang"), t.optString("label", t.getString("lang")),
                File(out, File(t.getString("file")).name))
        }
        Opened(out, manifest.getString("id"), manifest.getString("name"), manifest.getLong("durationMs"),
            File(out, File(manifest.getString("index")).name), tracks)
    }

    /** Commit one track of an opened pack as a library entry; deletes the unpack directory. */
    suspend fun install(context: Context, p: Opened, track: Track): Title = withContext(Dispatchers.IO) {
        val library = Library.get(context)
        // Characters outside the allowed set become underscores, e.g. id "my pack" and lang "en"
        // give "pack-my_pack-en".
        val titleId = "pack-${p.id}-${track.lang}".replace(Regex("[^A-Za-z0-9._-]"), "_")
        val index = p.index.inputStream().buffered().use { FingerprintIndex.readFrom(it) }
        // Reinstalling the same pack and language replaces the earlier folder.
        val localDir = File(context.filesDir, "packs/$titleId").apply { deleteRecursively(); mkdirs() }
        val audioName = track.file.extension.ifEmpty { "m4a" }
        val audio = File(localDir, "track.$audioName")
        // Rename fails when source and target are on different filesystems, so the audio is copied
        // instead.
        if (!track.file.renameTo(audio)) track.file.copyTo(audio, overwrite = true)
        library.saveIndex(titleId, index)
        // `dir` is the unpack dir's "files" child; this drops the whole "pack-download" scratch.
        p.dir.parentFile?.deleteRecursively()
        val title = Title(
            id = titleId,
            name = p.name,
            movieUri = "",
            referenceTrack = 0,
            referenceLabel = track.label,
            translationUri = Uri.fromFile(audio).toString(),
            translationTrack = 0,
            translationLabel = track.label,
            durationMs = p.durationMs,
            manualOffsetMs = 0,
            ready = true,
            // Hash of the installed audio file.
            sourceHashes = listOf(FileHash.of(audio)),
        )
        // Stored only after the index is saved and the audio is in place.
        library.put(title)
        title
    }

    fun delete(context: Context, titleId: String) {
        File(context.filesDir, "packs/$titleId").deleteRecursively()
    }

    /**
     * Streams the body to dest, reporting done/total as a fraction capped at 1.
     */
    private suspend fun download(url: String, dest: File, onProgress: (Float) -> Unit) {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("User-Agent", "umoovy-android")
        }
        try {
            // Any non-2xx status aborts before anything is written to dest.
            if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
            // contentLengthLong is -1 when the server sends no length. Coercing to 1 avoids
            // dividing by a negative, and the cap then holds progress at 1f from the first read.
            val total = conn.contentLengthLong.coerceAtLeast(1)
            conn.inputStream.use { input ->
                dest.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        // URLConnection ignores coroutine cancellation, so check it between reads.
                        coroutineContext.ensureActive()
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        done += n
                        onProgress((done.toFloat() / total).coerceAtMost(1f))
                    }
                }
            }
        } finally {
            // Runs on success, HTTP error and cancellation alike.
            conn.disconnect()
        }
    }
}
