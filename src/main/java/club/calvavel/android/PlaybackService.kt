package club.calvavel.android

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

// The foreground service that keeps the process — and the player inside it — alive while
// the app is in the background. It runs as `mediaPlayback`; starting it can still be refused,
// so both foreground sites (`start` below and `onStartCommand`) log and back off instead of
// crashing. A start without a pending notification, or with the stop action, just stops.
class PlaybackService : Service() {
    companion object {
        const val CHANNEL_ID = "playback"
        const val NOTIFICATION_ID = 7301
        const val TAG = "ahd"
        private const val ACTION_STOP = "club.calvavel.android.STOP_SERVICE"

        @Volatile private var instance: PlaybackService? = null

        /** True while the service holds `startForeground` — i.e. actually foreground, not just created. */
        @Volatile var foreground = false
            private set

        /** Last notification requested; `onStartCommand` promotes the service with it. */
        @Volatile private var notification: Notification? = null

        /** Invoked from `onTaskRemoved` before the service stops — lets the host release state
         * even when no Activity is alive to receive the lifecycle event. */
        var onTaskRemovedHook: (() -> Unit)? = null

        fun running() = instance != null

        /** Begin (or refresh) foreground, posting [n] under [CHANNEL_ID]. Idempotent while
         * running. Returns false, after logging, when `startForegroundService` is refused. */
        fun start(ctx: Context, n: Notification): Boolean {
            // Stored first so that onStartCommand, which runs later, has a notification to promote
            // with. If it is still null there, the service stops instead.
            notification = n
            // Already foreground: only re-post the notification, so a second
            // startForegroundService call is never issued.
            if (instance != null && foreground) { update(ctx, n); return true }
            return try { ctx.startForegroundService(Intent(ctx, PlaybackService::class.java)); true }
            catch (e: Exception) { Log.w(TAG, "service: start refused: $e"); false }
        }

        /** Refresh the posted notification without re-starting. */
        fun update(ctx: Context, n: Notification) {
            notification = n
            // With no instance, the notification is only stored, and onStartCommand posts it when
            // the service comes up.
            if (instance == null) return
            try {
                (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .notify(NOTIFICATION_ID, n)
            } catch (e: Exception) { Log.w(TAG, "service: notify: $e") }
        }

        /** Withdraw foreground and stop the service. No-op when not running. */
        fun stop(ctx: Context) {
            // Cleared before stopping, so a start command still pending finds no notification and
            // stops instead of promoting.
            notification = null
            instance?.stopNow()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val n = notification
        // A null notification means stop() ran after start() queued this command. Both this case
        // and the stop action exit without ever calling startForeground.
        if (n == null || intent?.action == ACTION_STOP) { stopNow(); return START_NOT_STICKY }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            else startForeground(NOTIFICATION_ID, n)
            foreground = true
            Log.i(TAG, "service: foreground (mediaPlayback)")
        } catch (e: Exception) {
            // Promotion was refused: bail without crashing; the next explicit start can try again.
            Log.w(TAG, "service: startForeground failed: $e")
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.i(TAG, "service: task removed -> closing the playback")
        // Runs before stopNow, so the host releases its state while the service still exists.
        onTaskRemovedHook?.invoke()
        stopNow()
    }

    override fun onDestroy() {
        // Identity check: a stale instance being destroyed must not clear a newer instance that
        // has already registered itself.
        if (instance === this) instance = null
        foreground = false
        super.onDestroy()
    }

    private fun stopNow() {
        // Removes the notification as well as the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE)
        foreground = false
        stopSelf()
    }
}
