/*
 * Handles three kinds of broadcast for the in-app updater: install-session status results, device
 * boot, and this package being replaced. A status result goes straight to the live Updater.current
 * when one exists. Without one, the receiver is running in a fresh process: it abandons a session
 * that waits for the user and posts a "ready" notification for the named version instead. Boot and
 * replacement re-arm UpdateJobs when Updater.backgroundAllowed permits. A replacement that finds
 * an "installing" marker in the "update" preferences also brings the app back. The companion
 * creates the shared "updates" channel and posts or cancels the ready notification, whose tap
 * opens MainActivity with ACTION_INSTALL.
 */
package club.calvavel.android.update

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import club.calvavel.android.MainActivity
import club.calvavel.android.R

class UpdateReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
            ACTION_STATUS -> {
                @Suppress("DEPRECATION")
                fun untypedExtra() =
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // From API 33 the typed getParcelableExtra overload is used. Older releases fall
                // back to the deprecated untyped call, wrapped in untypedExtra so the suppression
                // covers only that call.
                val confirm: Intent? = if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableExtra(
                        Intent.EXTRA_INTENT,
                        Intent::class.java,
                    )
                } else {
                    untypedExtra()
                }
                // A missing status extra counts as STATUS_FAILURE, so an incomplete broadcast is
                // never read as success.
                val status = intent.getIntExtra(
                    PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE,
                )
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                // -1 marks a missing session id, and the abandon step below runs only for ids of 0
                // or more.
                val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
                val updater = Updater.current
                // A live updater gets the whole result and the receiver stops here, so the
                // fresh-process handling below runs only when no Updater instance exists.
                if (updater != null) {
                    updater.onInstallStatus(status, message, confirm, sessionId)
                    return
                }
                val name = Updater.statusName(status)
                Log.i(TAG, "update: install status $status $name in a fresh process${message?.let { ": $it" } ?: ""}")
                // No activity exists here to show the confirmation intent, so the waiting session
                // is abandoned. Any failure is ignored, because the notification below still
                // offers the update.
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION && sessionId >= 0) {
                    try {
                        ctx.packageManager.packageInstaller.abandonSession(sessionId)
                    } catch (_: Exception) {
                    }
                }
                // Without the version extra there is nothing to name in a notification, so the
                // receiver stops here.
                val version = intent.getStringExtra(EXTRA_VERSION) ?: return
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    // firstConfirm is true while the app cannot yet request installs, which adds
                    // the one-time permission note on API 31 and later.
                    notifyReady(ctx, version, !ctx.packageManager.canRequestPackageInstalls())
                }
            }
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED -> {
                Log.i(TAG, "update: boot (${UpdateJobs.describe(ctx)})")
                // Boot only re-schedules the jobs, passing "boot" as the reason.
                if (Updater.backgroundAllowed(ctx)) UpdateJobs.ensure(ctx, "boot")
            }
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // an install the updater started: bring the app back
                val prefs = ctx.getSharedPreferences("update", Context.MODE_PRIVATE)
                // The "installing" key holds the version the updater installed. Null means the
                // replacement came from elsewhere, and the app is not reopened.
                val pending = prefs.getString("installing", null)
                Log.i(TAG, "update: package replaced (updater install: ${pending ?: "no"})")
                if (Updater.backgroundAllowed(ctx)) UpdateJobs.ensure(ctx, "package replaced")
                if (pending != null) reopen(ctx, pending)
            }
        }
    }

    // Brings the app back after an update: directly below Android 10,
    // otherwise through a notification (an activity start from a receiver
    // is not allowed there).
    private fun reopen(ctx: Context, version: String) {
        val intent = Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Below API 29 a direct activity start is tried. A failure is only logged, and no
        // notification follows.
        if (Build.VERSION.SDK_INT < 29) {
            try {
                ctx.startActivity(intent)
                Log.i(TAG, "update: app opened again")
            } catch (e: Exception) {
                Log.w(TAG, "update: could not open the app again: $e")
            }
            return
        }
        // Without notification permission nothing is posted, and the app is not reopened now.
        if (!Updater.notificationsAllowed(ctx)) {
            Log.i(TAG, "update: no notification permission: the app shows the note at its next start")
            return
        }
        val nm = channel(ctx)
        // Request code 0 keeps this PendingIntent apart from the ready notification's code 1, so
        // neither replaces the other.
        val open = PendingIntent.getActivity(
            ctx,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notif = Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(ctx.getString(R.string.update_done, version))
            .setContentText(ctx.getString(R.string.update_open_app))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        nm.notify(NOTIFICATION_ID, notif)
        Log.i(TAG, "update: notification posted (an activity start from the background is not allowed here)")
    }

    companion object {
        const val ACTION_STATUS = "club.calvavel.android.UPDATE_STATUS"
        // a notification tap: opens the app to install a ready update
        const val ACTION_INSTALL = "club.calvavel.android.INSTALL_UPDATE"
        const val EXTRA_VERSION = "version"
        const val EXTRA_QUIET = "quiet"
        /**
         * The two ids let the "update done" and "ready" notifications coexist; cancelReady removes
         * only the ready one.
         */
        const val NOTIFICATION_ID = 4711
        const val READY_NOTIFICATION_ID = 4712
        private const val CHANNEL = "updates"
        private const val TAG = "ahd-update"

        /**
         * Calling this before every post is harmless, because Android keeps an existing channel
         * with the same id and only refreshes its name.
         */
        private fun channel(ctx: Context): NotificationManager {
            val nm = ctx.getSystemService(NotificationManager::class.java)!!
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    ctx.getString(R.string.update_channel),
                    NotificationManager.IMPORTANCE_DEFAULT,
                ),
            )
            return nm
        }

        // notification for a downloaded update; a tap opens the app with
        // ACTION_INSTALL
        fun notifyReady(ctx: Context, version: String, firstConfirm: Boolean) {
            if (!Updater.notificationsAllowed(ctx)) {
                Log.i(TAG, "update: no notification permission: the app offers $version at its next start")
                return
            }
            val nm = channel(ctx)
            val open = PendingIntent.getActivity(
                ctx,
                1,
                Intent(ctx, MainActivity::class.java)
                    .setAction(ACTION_INSTALL)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // The expanded text adds the first-confirm note only when firstConfirm is set on API
            // 31 or later; the collapsed text is always the plain tap hint.
            val notice = ctx.getString(R.string.update_notif_tap) +
                if (firstConfirm && Build.VERSION.SDK_INT >= 31)
                    "\n" + ctx.getString(R.string.update_first_confirm) else ""
            val notif = Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(ctx.getString(R.string.update_notif_ready, version))
                .setContentText(ctx.getString(R.string.update_notif_tap))
                .setStyle(Notification.BigTextStyle().bigText(notice))
                .setContentIntent(open)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .build()
            nm.notify(READY_NOTIFICATION_ID, notif)
            Log.i(TAG, "update: notification posted: $version ready, tap to install${if (firstConfirm) " (the install permission is asked once)" else ""}")
        }

        /**
         * Cancelling is a no-op when the service is unavailable, and any exception is swallowed.
         */
        fun cancelReady(ctx: Context) {
            try {
                ctx.getSystemService(NotificationManager::class.java)?.cancel(READY_NOTIFICATION_ID)
            } catch (_: Exception) {
                // cancelling is best effort
            }
        }
    }
}
