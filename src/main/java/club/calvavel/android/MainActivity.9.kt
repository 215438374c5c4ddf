package club.calvavel.android

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.webkit.WebSettings
import club.calvavel.android.update.ForceUpdateView
import club.calvavel.android.update.UpdateBar
import club.calvavel.android.update.Updater

class MainActivity : Activity(), NativePlayer.Listener, BridgeHost.Ui, PlayerOverlay.Host,
    TrackSheet.Host, MediaControls.Host, Updater.Host, UpdateBar.Host, ForceUpdateView.Host,
    LicensesView.Host {

    private val main = Handler(Looper.getMainLooper())

    /**
     * The watchdog thread reads this flag, and setting it ends that thread's loop.
     */
    @Volatile
    private var destroyed = false

    // Number of main-thread stalls over 100 ms seen by the watchdog, and the longest one.
    @Volatile
    private var stalls = 0
    @Volatile
    private var maxStallMs = 0L

    // DIAGNOSTIC: find what is eating UI-frame time.
    private fun startWatchdog() {
        var started = 0L
        var what = ""
        // The looper logs a ">" line before each message and a "<" line after it. The started > 0
        // check skips an end line whose start was never seen.
        Looper.getMainLooper().setMessageLogging { line ->
            if (line.startsWith(">")) {
                started = SystemClock.uptimeMillis()
                what = line
            } else if (line.startsWith("<") && started > 0) {
                val took = SystemClock.uptimeMillis() - started
                if (took > 100) Log.w(
                    "ahd",
                    "main thread: message took $took ms: ${
                        what.removePrefix(">>>>> Dispatching to ").take(200)
                    }",
                )
                started = 0
            }
        }
        // Stall watchdog: a daemon thread posts a tick to the front of the main queue
        // and measures how long until it runs. Checked every 50 ms; a new tick is only
        // posted once the previous one has run. A tick that takes more than 100 ms to
        // run is counted and logged as a stall.
        val pend = Object()
        var pendingStarted = 0L
        val activity = this
        val wd = Thread({
            while (!activity.destroyed) {
                val now = SystemClock.uptimeMillis()
                // The tick clears pendingStarted under the same lock, so at most one tick is
                // queued at a time. Posting at the front measures how long the current message
                // blocks, not how long the queue is.
                synchronized(pend) { if (pendingStarted == 0L) { pendingStarted = now; activity.main.postAtFrontOfQueue { val t0 = synchronized(pend) { val d = SystemClock.uptimeMillis() - pendingStarted; pendingStarted = 0L; d }; if (t0 > 100) { activity.stalls++; if (t0 > activity.maxStallMs) activity.maxStallMs = t0; Log.w("ahd", "main thread: blocked ~${t0} ms") } } } }
                try { Thread.sleep(50) } catch (e: InterruptedException) { break }
            }
        }, "ahd-watchdog")
        // As a daemon, this thread does not keep the process alive.
        wd.isDaemon = true
        wd.start()
    }

    companion object {
        // App tokens appended to user-agent strings.
        private fun appTokens(): String = "CalvaVelDesktop/0.1.8 CalvaVelAndroid/0.1.3"

        /** Full UA for a WebView on the device: the system WebView UA plus the app tokens. */
        fun webUserAgent(ctx: android.content.Context): String =
            WebSettings.getDefaultUserAgent(ctx) + " " + appTokens()

        /** UA for non-WebView requests: app tokens with the Android release and primary ABI. */
        fun nativeUserAgent(): String =
            "CalvaVelDesktop/0.1.8 (Android ${Build.VERSION.RELEASE}; ${Build.SUPPORTED_ABIS.firstOrNull()}) CalvaVelAndroid/0.1.3"

        // "https://host.example/ru/anime/NAME/episode/3"
        // -> "host.example/ru/anime/NAME" (show, episode stripped).
        private val EPISODE_SUFFIX = Regex("/episode/\\d+/?$")
        fun titleRoot(url: String): String {
            val u = Uri.parse(url)
            // The path is trimmed first, so "/ru/anime/NAME/episode/3/" becomes "/ru/anime/NAME".
            // Query and fragment are dropped, and a missing host gives "".
            return (u.host ?: "") + EPISODE_SUFFIX.replace((u.path ?: "").trimEnd('/'), "")
        }
    }
}
