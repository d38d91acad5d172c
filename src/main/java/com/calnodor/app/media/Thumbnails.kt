/*
 * Builds and serves per-movie strips of small JPEG frames, one per 2000 ms slot. ensure registers
 * a Strip in a shared concurrent map and launches a background job. That job first loads the disk
 * cache, then runs three workers, each with its own MediaMetadataRetriever, that pull slots from a
 * shared coarse-to-fine order through an atomic cursor. nearest reads the same map while decoding
 * runs, so callers see results fill in progressively. delete removes the entry, cancels its job
 * and removes the cache file.
 */
package com.calnodor.app.media

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * A filmstrip of the movie sampled every 2 seconds, decoded with 3
 * parallel extractors and cached on disk.
 */
object Thumbnails {
    private const val TAG = "CalnoDorSync"
    const val STEP_MS = 2000L
    private const val WIDTH = 256
    private const val HEIGHT = 144
    private const val WORKERS = 3
    private const val MAGIC = 1129141320 // "CMTH"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val strips = ConcurrentHashMap<String, Strip>()

    private class Strip(val count: Int) {
        val jpegs = ConcurrentHashMap<Int, ByteArray>()
        var job: Job? = null
    }

    private fun file(context: Context, id: String) =
        File(File(context.filesDir, "thumbnails").also { it.mkdirs() }, "$id.cvth")

    /** The available thumbnail closest to [ms], searching both directions;
     *  null until decoding reaches one. Safe to call from any thread. */
    fun nearest(id: String, ms: Long): ByteArray? {
        val strip = strips[id] ?: return null
        // Math.round rounds halves up, so 4999 ms gives slot 2 and 5000 ms gives slot 3; times
        // past the end clamp to the last slot.
        val slot = Math.round(ms.toDouble() / STEP_MS).toInt().coerceIn(0, strip.count - 1)
        // Searches outward, checking the earlier slot first on ties; keys below zero or past the
        // end simply miss. The search stops after distance 65, about 130 s.
        for (delta in 0 until strip.count) {
            strip.jpegs[slot - delta]?.let { return it }
            strip.jpegs[slot + delta]?.let { return it }
            if (delta > 64) break
        }
        return null
    }

    /** Start decoding if not already running. Returns immediately. */
    fun ensure(context: Context, id: String, movieUri: String, durationMs: Long) {
        // Once registered, a strip stays in the map, even after failure, until delete removes it.
        if (strips.containsKey(id) || durationMs <= 0) return
        val app = context.applicationContext
        // Example: 10000 ms gives 6 slots, at 0, 2, 4, 6, 8 and 10 s.
        val strip = Strip((durationMs / STEP_MS + 1).toInt())
        if (strips.putIfAbsent(id, strip) != null) return // raced
        strip.job = scope.launch {
            val f = file(app, id)
            // A read that fails partway leaves the entries it already loaded, and the filter below
            // skips those.
            if (f.exists() && runCatching { read(f, strip) }.isSuccess &&
                strip.jpegs.size == strip.count) return@launch // complete cache

            // Coarse-to-fine ordering: every 64th slot first, then every
            // 16th, 4th and finally all remaining ones.
            val order = sequence {
                val step = 64
                for (s in intArrayOf(step, step / 4, 4, 1))
                    // Passes use steps 64, 16, 4 and 1. distinct drops repeats such as slot 0,
                    // which every pass yields.
                    for (i in 0 until strip.count step s) yield(i)
            }.distinct().filter { !strip.jpegs.containsKey(it) }.toList()

            // getAndIncrement hands each slot to exactly one worker; past the end, getOrNull
            // returns null and the worker exits.
            val cursor = AtomicInteger(0)
            val began = System.nanoTime()
            try {
                // Waits for all workers before writing. A worker exception cancels its siblings
                // and reaches the catch below, so nothing is written.
                coroutineScope {
                    repeat(WORKERS) {
                        launch {
                            val mmr = MediaMetadataRetriever()
                            try {
                                mmr.setDataSource(app, Uri.parse(movieUri))
                                while (isActive) {
                                    val slot = order.getOrNull(cursor.getAndIncrement()) ?: break
                                    // A null frame leaves the slot empty, so the cache will not
                                    // count as complete.
                                    frame(mmr, slot * STEP_MS)?.let { strip.jpegs[slot] = it }
                                }
                            } finally {
                                mmr.release()
                            }
                        }
                    }
                }
                write(f, strip)
                val ms = (System.nanoTime() - began) / 1_000_000
                Log.i(TAG, "thumbnails: ${strip.jpegs.size} in $ms ms, $WORKERS workers")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "thumbnails failed: $e")
            }
        }
    }

    fun delete(context: Context, id: String) {
        strips.remove(id)?.job?.cancel()
        file(context, id).delete()
    }

    private fun frame(mmr: MediaMetadataRetriever, ms: Long): ByteArray? {
        // Times are converted to microseconds. CLOSEST_SYNC returns the nearest sync frame, not
        // the exact time. On older APIs, height follows the aspect ratio: 1920x1080 gives
        // 1080*256/1920 = 144.
        val bmp = (if (Build.VERSION.SDK_INT >= 27)
            mmr.getScaledFrameAtTime(ms * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, WIDTH, HEIGHT)
        else mmr.getFrameAtTime(ms * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)?.let {
            Bitmap.createScaledBitmap(it, WIDTH, it.height * WIDTH / it.width.coerceAtLeast(1), true).also { _ -> it.recycle() }
        }) ?: return null
        val out = ByteArrayOutputStream(8 * 1024)
        bmp.compress(Bitmap.CompressFormat.JPEG, 65, out)
        bmp.recycle()
        return out.toByteArray()
    }

    private fun write(f: File, strip: Strip) {
        // Writes to a temporary file and renames it, so the cache path never holds a half-written
        // file.
        val tmp = File(f.path + ".tmp")
        DataOutputStream(tmp.outputStream().buffered()).use { out ->
            out.writeInt(MAGIC); out.writeInt(strip.count); out.writeInt(strip.jpegs.size)
            // The layout is magic, slot count and entry count, then slot, length and bytes per
            // entry; read does not depend on entry order.
            for ((slot, data) in strip.jpegs) { out.writeInt(slot); out.writeInt(data.size); out.write(data) }
        }
        tmp.renameTo(f)
    }

    private fun read(f: File, strip: Strip) {
        DataInputStream(f.inputStream().buffered()).use { input ->
            require(input.readInt() == MAGIC)
            // A mismatched slot count, from a different duration, rejects the cache; runCatching
            // in ensure catches the require failure.
            require(input.readInt() == strip.count)
            repeat(input.readInt()) {
                val slot = input.readInt()
                strip.jpegs[slot] = ByteArray(input.readInt()).also(input::readFully)
            }
        }
    }
}
