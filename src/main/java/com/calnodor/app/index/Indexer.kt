package com.calnodor.app.index

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.core.content.ContextCompat
import com.calnodor.app.R
import com.calnodor.app.data.Library
import com.calnodor.app.data.Title
import com.calnodor.app.media.MediaInspector
import com.calnodor.app.media.ReferenceAnalyzer
import com.calnodor.core.FingerprintIndex
import com.calnodor.core.HashList
import com.calnodor.core.PieceFingerprinter
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Builds the fingerprint index of each title in the background, piece by piece, and publishes the progress.
 */
object Indexer {

    private const val TAG = "CalnoDorSync"

    /** One title being indexed. */
    internal class Running {
        val done = ConcurrentHashMap<Int, HashList>()

        // set once the track's duration is known
        @Volatile var frameCount = 0

        var job: Job? = null
        var snapshot: FingerprintIndex? = null
        var snapshotPieces = 0
        var snapshotAt = 0L
    }

    /**
     * SupervisorJob keeps one title's failure from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    internal val running = ConcurrentHashMap<String, Running>()

    internal val _progress = MutableStateFlow<Map<String, IndexProgress>>(emptyMap())
    val progress: StateFlow<Map<String, IndexProgress>> = _progress

    fun isRunning(id: String): Boolean = running.containsKey(id)

    /** Starts indexing [title] unless it is already running, then keeps the foreground service up. */
    @Synchronized
    fun start(
        context: Context,
        title: Title,
    ) {
        // The job outlives the caller, so it keeps only the application context.
        val app = context.applicationContext
        // The check and the put happen under the object's lock, so two concurrent calls cannot
        // both start the same title.
        if (running.containsKey(title.id)) return
        val item = Running()
        running[title.id] = item
        _progress.update { it + (title.id to IndexProgress(0f)) }
        // The job is kept so that cancel() can stop the work.
        item.job =
            scope.launch {
                val t = System.nanoTime()
                try {
                    val library = Library.get(app)
                    val movie = Uri.parse(title.movieUri)
                    val track =
                        MediaInspector.audioTracks(app, movie).getOrNull(title.referenceTrack)
                            ?: error(app.getString(R.string.err_no_audio))
                    // Number of pieces decoded in parallel.
                    val workers = ReferenceAnalyzer.workers()
                    val pieces = ReferenceAnalyzer.pieces(track.durationMs, workers)
                    item.frameCount = PieceFingerprinter.frameAt(track.durationMs)

                    val jobs = Channel<ReferenceAnalyzer.Piece>(Channel.UNLIMITED)
                    // An unlimited channel never refuses trySend, and closing it ends each
                    // worker's loop once the queue drains.
                    pieces.forEach { jobs.trySend(it) }
                    jobs.close()
                    // Waits for every worker; if one throws, the others are cancelled and the
                    // error reaches the catch below.
                    coroutineScope {
                        // Never more workers than pieces, so none starts with nothing to take.
                        repeat(minOf(workers, pieces.size)) {
                            launch {
                                for (piece in jobs) {
                                    val hashlist =
                                        ReferenceAnalyzer.analyzePiece(app, movie, track, piece) { isActive }
                                    item.done[piece.number] = hashlist
                                    // For example, 3 of 12 pieces done gives 0.25.
                                    val fraction = item.done.size.toFloat() / pieces.size
                                    // Writes only while the entry exists, so a piece finishing
                                    // after cancel() cannot bring back a removed entry.
                                    _progress.update { current ->
                                        if (title.id in current) current + (title.id to IndexProgress(fraction)) else current
                                    }
                                }
                            }
                        }
                    }

                    // In piece order, whatever order the pieces finished in.
                    val parts = pieces.map { item.done[it.number]!! }
                    val index = FingerprintIndex.build(parts, item.frameCount)
                    library.saveIndex(title.id, index)
                    library.get(title.id)?.let { library.put(it.copy(ready = true)) }
                    Log.i(
                        TAG,
                        "index built: ${track.durationMs / 1000} s of audio in ${(System.nanoTime() - t) / 1_000_000} ms, " +
                            "$workers decoders, ${pieces.size} pieces",
                    )
                    _progress.update { it - title.id }
                } catch (e: CancellationException) {
                    // Cancelled: drop the progress entry without reporting an error.
                    _progress.update { it - title.id }
                    // Rethrown so the job ends as cancelled rather than completing normally;
                    // coroutine cancellation arrives as this exception type on the JVM.
                    throw e
                } catch (e: Exception) {
                    fail(title.id, e.message ?: e.toString())
                } finally {
                    // Runs on success, failure and cancel, so isRunning turns false and start()
                    // can run the title again.
                    running.remove(title.id)
                }
            }
        ContextCompat.startForegroundService(app, IndexingService.intent(app))
    }

    fun cancel(id: String) {
        running[id]?.job?.cancel()
        _progress.update { it - id }
    }

    /**
     * A usable snapshot of the pieces done so far. Rebuilt when new pieces arrived and the last one is at least
     * 10 s old.
     */
    fun latest(id: String): FingerprintIndex? {
        val item = running[id] ?: return null
        // Locked per title so concurrent callers do not rebuild at once or read half-updated
        // snapshot fields.
        synchronized(item) {
            val pieces = item.done.size
            if (pieces == 0) return null
            val now = System.currentTimeMillis()
            // The first call always builds. Built at 3 pieces at t = 0, a call at 6 s with 5
            // pieces returns the old snapshot, and one at 10 s rebuilds.
            val stale =
                item.snapshot == null ||
                    (pieces != item.snapshotPieces && now - item.snapshotAt >= SNAPSHOT_EVERY_MS)
            if (stale) {
                item.snapshot = FingerprintIndex.build(item.done.values.toList(), item.frameCount)
                item.snapshotPieces = pieces
                item.snapshotAt = now
            }
            return item.snapshot
        }
    }

    /**
     * Starts indexing every title that is not ready, not running and has not already failed.
     */
    fun resumeUnfinished(context: Context) {
        Library.get(context).titles.value.forEach { title ->
            if (title.ready || isRunning(title.id)) return@forEach
            // skip titles that already failed
            if (_progress.value[title.id]?.error != null) return@forEach
            // a failure to start must not stop the others
            try {
                start(context, title)
            } catch (e: Exception) {
                fail(title.id, e.message ?: e.toString())
            }
        }
    }

    internal fun fail(
        id: String,
        message: String,
    ) {
        Log.w(TAG, "index of $id failed: $message")
        // The error entry stays until cancel() removes it, and until then resumeUnfinished skips
        // this title.
        _progress.update { it + (id to IndexProgress(0f, error = message)) }
    }

    private const val SNAPSHOT_EVERY_MS = 10_000L
}
