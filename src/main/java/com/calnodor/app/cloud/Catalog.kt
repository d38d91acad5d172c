package com.calnodor.app.cloud

import android.content.Context
import android.net.Uri
import com.calnodor.app.data.Library
import com.calnodor.app.data.Title
import com.calnodor.core.FingerprintIndex
import com.calnodor.core.HashList
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Client for the catalog server: track comments, identification of a
 * recording, and installing a version's fingerprint with a track.
 */
object Catalog {
    data class Film(val id: Long, val title: String, val year: Int?)
    data class Version(val id: Long, val durationMs: Long, val film: Film)
    data class Track(val id: Long, val title: String, val author: String, val downloads: Int)
    data class Comment(val id: Long, val trackId: Long, val name: String, val text: String, val time: String,
                       val isOwn: Boolean = false)
    data class Match(val version: Version, val positionMs: Long, val positionSure: Boolean, val tracks: List<Track>)
    data class Identified(val match: Match?, val score: Int)

    suspend fun comments(context: Context, trackId: Long): List<Comment> = withContext(Dispatchers.IO) {
        val json = request(context, "GET", "/v1/tracks/$trackId/comments", null, null)
        val array = json.getJSONArray("comments")
        (0 until array.length()).map { comment(array.getJSONObject(it)) }
    }

    suspend fun addComment(context: Context, name: String, text: String, trackId: Long): Comment =
        withContext(Dispatchers.IO) {
            // The key is made before posting because the server stores it with the comment.
            val key = Own.newKey()
            val body = JSONObject().put("name", name).put("text", text).put("delete_key", key)
                .toString().toByteArray()
            val json = request(context, "POST", "/v1/tracks/$trackId/comments",
                "application/json") { it.write(body) }
            val comment = comment(json)
            // Remember the delete key so this device can remove its own comment later
            Own.keepComment(context, comment.id, key)
            comment.copy(isOwn = true)
        }

    suspend fun deleteComment(context: Context, id: Long) = withContext(Dispatchers.IO) {
        val key = Own.commentKey(context, id) ?: throw IOException("not yours")
        // The key is forgotten only after the server delete succeeds, so a failed request can be
        // retried.
        deleteWithKey(context, "/v1/comments/$id", key)
        Own.forgetComment(context, id)
    }

    suspend fun deleteTrack(context: Context, trackId: Long) = withContext(Dispatchers.IO) {
        val key = Own.trackKey(context, trackId) ?: throw IOException("not yours")
        deleteWithKey(context, "/v1/tracks/$trackId", key)
        Own.forgetTrack(context, trackId)
    }

    suspend fun identify(hashes: HashList, context: Context): Identified = withContext(Dispatchers.IO) {
        // Each entry is sent as two big-endian ints: hash, then frame
        val payload = ByteArrayOutputStream(hashes.size * 8)
        DataOutputStream(payload).use { out ->
            for (i in 0 until hashes.size) {
                out.writeInt(hashes.hashes[i])
                out.writeInt(hashes.frames[i])
            }
        }
        val json = request(context, "POST", "/v1/identify", "application/octet-stream") {
            it.write(payload.toByteArray())
        }
        // When there is no "match" object the result has a null match; the score is still read and
        // is 0 if missing.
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
        // For version 12 and track 5 this gives "cloud-v12-t5", so reinstalling the same pair
        // reuses the same directory.
        val id = "cloud-v${version.id}-t${track.id}"
        val root = File(context.filesDir, "packs/$id")
        // Clears any leftovers from an earlier install of the same version and track, so files
        // from an interrupted download never mix with new ones.
        root.deleteRecursively()
        root.mkdirs()
        try {
            val indexFile = File(root, "index.cvfp")
            // Progress is split 30/70: the fingerprint fills 0 to 0.3 and the audio fills 0.3 to
            // 1.0, so audio half done reports 0.65.
            download(context, "/v1/versions/${version.id}/fingerprint", indexFile) {
                onProgress(it * 0.3f)
            }
            val index = indexFile.inputStream().buffered().use { FingerprintIndex.readFrom(it) }
            val media = File(root, "track.m4a")
            download(context, "/v1/tracks/${track.id}/audio", media) {
                onProgress(it * 0.7f + 0.3f)
            }
            library.saveIndex(id, index)
            // Deleted only after saveIndex returns, so a failed save leaves it for the catch block
            // to clear.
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
            )
            library.put(title)
            return@withContext title
        } catch (error: Exception) {
            root.deleteRecursively()
            throw error
        }
    }
}
