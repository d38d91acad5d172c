/*
 * Runs as a foreground service that mirrors indexing progress in one ongoing notification.
 * onCreate creates a low-importance channel, enters the foreground with a "preparing"
 * notification, then collects Indexer.progress on the main thread. On each emission it picks the
 * first entry without an error, looks up its name in Library and reposts the notification with its
 * percentage. When no error-free entries remain, the service removes the notification and stops
 * itself, and onDestroy cancels the collecting coroutine.
 */
package com.calnodor.app.index

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.calnodor.app.MainActivity
import com.calnodor.app.R
import com.calnodor.app.data.Library
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class IndexingService : Service() {
    /**
     * SupervisorJob keeps the scope alive if a child fails, and the Main dispatcher keeps
     * notification calls on the main thread; onDestroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.notif_indexing_channel),
                NotificationManager.IMPORTANCE_LOW)
        )
        val initial = notification(getString(R.string.notif_preparing), 0)
        // The startForeground overload that takes a service type exists from API 29, so older
        // devices use the two-argument form.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, initial, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, initial)
        }
        scope.launch {
            Indexer.progress.collect { map ->
                val active = map.filterValues { it.error == null }
                if (active.isEmpty()) {
                    // Nothing left to index without an error: drop the notification and stop.
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                    return@collect
                }
                val lib = Library.get(this@IndexingService)
                // Only the first error-free entry in map iteration order is shown, even when
                // several libraries are indexing at once.
                val (id, p) = active.entries.first()
                // An id missing from the library gives an empty name rather than failing.
                val name = lib.get(id)?.name ?: ""
                // toInt truncates, so a fraction of 0.427 becomes 42.
                val pct = (p.fraction * 100).toInt()
                nm.notify(
                    NOTIFICATION_ID,
                    notification(getString(R.string.notif_indexing, name, pct), pct),
                )
            }
        }
    }

    /**
     * The system will not recreate the service after killing it; all work comes from the collector
     * started in onCreate.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    private fun notification(text: String, pct: Int): Notification {
        // Tapping the notification opens MainActivity, and SINGLE_TOP reuses an instance already
        // on top instead of stacking a new one.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // OnlyAlertOnce keeps the repeated notify calls under the same id from alerting again, and
        // Ongoing stops the user from swiping the notification away.
        val b = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("umoovy")
            .setContentText(text)
            .setProgress(100, pct, false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
        return b.build()
    }

    companion object {
        private const val CHANNEL_ID = "indexing"
        private const val NOTIFICATION_ID = 2
        fun intent(context: Context) =
            Intent(context, IndexingService::class.java)
    }
}
