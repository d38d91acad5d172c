/*
 * Runs a session as a foreground service and mirrors its state into an ongoing notification whose
 * buttons send intents back to this same service. The companion start call delivers ACTION_START,
 * which promotes the service to the foreground, starts CinemaSession and launches a collector that
 * re-posts the notification when the title, message or mute/pause/manual flags change. Button taps
 * arrive as further onStartCommand calls carrying STOP, MUTE or SEEK, which are forwarded to
 * CinemaSession. The collector scope and the session are both ended in onDestroy.
 */
package com.calnodor.app.session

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
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.calnodor.app.MainActivity
import com.calnodor.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Foreground service that owns the session lifecycle. The notification carries the session
 * message, a hint that reflects the current pause/mute/manual state, and a control row of
 * seek buttons plus pause and stop, rendered through custom `RemoteViews`.
 *
 *   - stop  = stop the session and the service.                  → [SessionService.ACTION_STOP]
 *   - pause = request a pause from the notification.             → [SessionService.ACTION_MUTE]
 *   - +/-1s, +/-5s = seek by that delta.                         → [SessionService.ACTION_SEEK]
 */
class SessionService : Service() {

    /**
     * SupervisorJob keeps a failed child from cancelling the whole scope, and Main.immediate runs
     * the collector, and so every notify call, on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the one state collector, so a repeated START can cancel it before launching a
     * replacement.
     */
    private var observer: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // A START without a title id stops the service at once and returns
                // START_NOT_STICKY.
                val titleId = intent.getStringExtra(EXTRA_TITLE_ID) ?: run {
                    stopSelf(); return START_NOT_STICKY
                }
                ensureChannel()
                // The placeholder notification is posted right after startForegroundService and
                // before CinemaSession.start, because the platform requires startForeground
                // promptly; on R and later the microphone type is declared alongside media
                // playback.
                ServiceCompat.startForeground(
                    this,
                    NOTIF_ID,
                    buildNotification(getString(R.string.notif_preparing)),
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                    else ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
                )
                CinemaSession.start(this, titleId)
                observer?.cancel()
                observer = scope.launch {
                    // Because of distinctUntilChanged on this Triple, emissions that change only
                    // other fields don't rebuild the notification; only the message is passed on,
                    // while buildNotification rereads state.value for the title, hint and icon.
                    CinemaSession.state
                        .map { Triple(it.titleName, it.message, Triple(it.muted, it.paused, it.manualMode)) }
                        .distinctUntilChanged()
                        .collect {
                            getSystemService(NotificationManager::class.java)
                                .notify(NOTIF_ID, buildNotification(it.second))
                        }
                }
            }
            ACTION_STOP -> {
                CinemaSession.stop()
                // STOP_FOREGROUND_REMOVE removes the notification along with foreground status
                // before the service stops.
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            ACTION_MUTE -> {
                CinemaSession.notificationPause()
            }
            ACTION_SEEK -> {
                // A missing delta extra becomes 0, which is a seek by zero.
                CinemaSession.seekBy(intent.getLongExtra(EXTRA_DELTA_MS, 0L))
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing its
        // process.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancelling the scope ends the collector, and stopping the session here ends it however
        // the service is destroyed, including after ACTION_STOP, where stop is then called a
        // second time.
        scope.cancel()
        CinemaSession.stop()
        super.onDestroy()
    }

    private fun ensureChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW)
                    .apply { setShowBadge(false) },
            )
        }
    }

    private fun buildNotification(message: String): Notification {
        val openApp = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val stopIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, SessionService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // The title, hint and pause icon come from this snapshot of the state, not from the
        // message argument.
        val state = CinemaSession.state.value
        val expanded = buildControls(stopIntent, state, R.layout.notification_big).apply {
            setTextViewText(R.id.message, message)
            setTextViewText(
                R.id.hint,
                getString(
                    when {
                        state.paused -> R.string.notif_paused
                        state.muted -> R.string.notif_muted
                        state.manualMode -> R.string.notif_hint_manual
                        else -> R.string.notif_hint
                    },
                ),
            )
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(state.titleName.ifBlank { "umoovy" })
            .setContentText(message)
            .setContentIntent(openApp)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(buildControls(stopIntent, state, R.layout.notification_controls))
            .setCustomBigContentView(expanded)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setSilent(true)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    /** Binds the control row: magnitude-sorted seeks + [pause][stop], with the pause icon tracking state. */
    private fun buildControls(stop: PendingIntent, state: SessionState, layout: Int) =
        RemoteViews(packageName, layout).apply {
            // Request codes 2 to 5 must differ because PendingIntents that differ only in extras
            // compare equal; with one shared code, FLAG_UPDATE_CURRENT would overwrite the delta
            // and every seek button would send the last value set, 5000. Codes 0, 1 and 6 keep the
            // other intents apart the same way.
            setOnClickPendingIntent(R.id.b_m5, seek(-5_000, 2))
            setOnClickPendingIntent(R.id.b_m1, seek(-1_000, 3))
            setOnClickPendingIntent(R.id.b_p1, seek(1_000, 4))
            setOnClickPendingIntent(R.id.b_p5, seek(5_000, 5))
            setOnClickPendingIntent(R.id.b_pause, service(ACTION_MUTE, 6))
            setOnClickPendingIntent(R.id.b_stop, stop)
            setImageViewResource(
                R.id.b_pause,
                if (state.muted || state.paused) R.drawable.ic_ctrl_play else R.drawable.ic_ctrl_pause,
            )
        }

    /**
     * A negative deltaMs seeks backward, so -5_000 goes back five seconds.
     */
    private fun seek(deltaMs: Long, requestCode: Int) = service(ACTION_SEEK, requestCode, deltaMs)

    /**
     * Every intent carries the delta extra, 0 unless given, and only the SEEK branch of
     * onStartCommand reads it.
     */
    private fun service(action: String, requestCode: Int, deltaMs: Long = 0L): PendingIntent =
        PendingIntent.getService(
            this,
            requestCode,
            Intent(this, SessionService::class.java).setAction(action).putExtra(EXTRA_DELTA_MS, deltaMs),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    companion object {
        private const val CHANNEL_ID = "session"
        private const val NOTIF_ID = 1
        private const val ACTION_START = "com.calnodor.app.START"
        private const val ACTION_STOP = "com.calnodor.app.STOP"
        private const val ACTION_MUTE = "com.calnodor.app.MUTE"
        private const val ACTION_SEEK = "com.calnodor.app.SEEK"
        private const val EXTRA_TITLE_ID = "title_id"
        private const val EXTRA_DELTA_MS = "delta_ms"

        /** Starts the session service for [titleId]. */
        fun start(context: Context, titleId: String) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, SessionService::class.java)
                    .setAction(ACTION_START)
                    .putExtra(EXTRA_TITLE_ID, titleId),
            )
        }

        fun stop(context: Context) {
            // ACTION_STOP goes through a plain startService call; its branch in onStartCommand
            // stops the session, drops foreground status and stops the service.
            context.startService(Intent(context, SessionService::class.java).setAction(ACTION_STOP))
        }
    }
}
