package club.calvavel.android

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.view.OrientationEventListener
import android.webkit.WebView
import android.widget.FrameLayout
import club.calvavel.android.update.AppPresence
import club.calvavel.android.update.ForceUpdateView
import club.calvavel.android.update.UpdateBar
import club.calvavel.android.update.UpdateJobs
import club.calvavel.android.update.Updater
import org.json.JSONObject

class MainActivity : Activity(), NativePlayer.Listener, BridgeHost.Ui, PlayerOverlay.Host,
        TrackSheet.Host, MediaControls.Host, Updater.Host, UpdateBar.Host,
        ForceUpdateView.Host, LicensesView.Host {

    private lateinit var webView: WebView
    private lateinit var videoBox: FrameLayout
    private var bridge: BridgeHost? = null
    private var fullscreen = false
    private var pip = false
    private var stopped = false
    private var tilt: OrientationEventListener? = null
    private var sheet: TrackSheet? = null
    private var keepScreenOn = false
    private lateinit var media: MediaControls
    private lateinit var overlay: PlayerOverlay
    private var updater: Updater? = null
    private lateinit var updateBar: UpdateBar
    private lateinit var forceView: ForceUpdateView
    private var licenses: LicensesView? = null
    private var mediaReceiver: BroadcastReceiver? = null
    private var powerReceiver: BroadcastReceiver? = null
    private var thermalListener: PowerManager.OnThermalStatusChangedListener? = null
    @Volatile private var destroyed = false
    @Volatile private var stalls = 0
    @Volatile private var maxStallMs = 0L
    private var lang = ""

    override fun onDestroy() {
        destroyed = true
        tilt?.disable()
        debugReceiver?.let { unregisterReceiver(it) }
        mediaReceiver?.let { unregisterReceiver(it) }
        powerReceiver?.let { unregisterReceiver(it) }
        if (Build.VERSION.SDK_INT >= 29)
            thermalListener?.let { (getSystemService(POWER_SERVICE) as PowerManager)
                .removeThermalStatusListener(it) }
        bridge?.stop("app-closed")
        AppPresence.setActivityAlive(false)
        AppPresence.markActiveEnded()
        updater?.let { u ->
            u.detach(this)
            // A ready update is handed to the background job when background work is allowed.
            if (u.state().phase == Updater.Phase.READY && Updater.backgroundAllowed(this))
                UpdateJobs.retry(this, 10000L, false, "app closed")
        }
        media.release()
        if (::webView.isInitialized) webView.destroy()
        super.onDestroy()
    }


    // --- Debug commands ---------------------------------------------------------------
    // Broadcast club.calvavel.android.DEBUG with a "cmd" extra; the command runs on the main
    // thread and the time it took plus the player state are logged.
    private var debugReceiver: BroadcastReceiver? = null

    private fun registerDebugReceiver() {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                val cmd = i.getStringExtra("cmd") ?: return
                val t0 = SystemClock.uptimeMillis()
                when (cmd) {
                    "tracks" -> openTracks()
                    "lang" -> applyLanguage(i.getStringExtra("lang") ?: "ru")
                    "stats" -> {
                        setPlaybackStatsEnabled(i.getBooleanExtra("on", true))
                        licenses?.showList()
                    }
                    "licenses" -> {
                        openLicenses()
                        i.getStringExtra("file")?.let { licenses?.open(it) }
                    }
                    "licensesclose" -> closeLicenses()
                    "dub" -> selectDub(i.getStringExtra("label") ?: "")
                    // 1-based: id 1 is the first dub.
                    "aid" -> bridge?.tracks?.optJSONArray("dubs")?.optJSONObject(
                            i.getIntExtra("id", 1) - 1)?.optString("label")?.let { selectDub(it) }
                    "sid" -> selectSubtitle(i.getIntExtra("id", 0))
                    "fs" -> setFullscreen(i.getBooleanExtra("on", !fullscreen))
                    "pip" -> enterPip()
                    "back" -> onBackPressed()
                    "dtap" -> overlay.doubleTapSeek(
                            if (i.getStringExtra("side") == "left") -1 else 1, "debug",
                            i.getLongExtra("hold", 0))
                    "update" -> when (i.getStringExtra("action")) {
                        "check" -> updater?.checkNow()
                        // Press the update bar's buttons; logs when no button is shown.
                        "primary" -> if (!updateBar.press(0)) Log.i("ahd", "debug: no update button")
                        "secondary" -> if (!updateBar.press(1)) Log.i("ahd", "debug: no update button")
                        // Press the forced-update screen's buttons; logs when no button is shown.
                        "force0" -> if (!forceView.press(0)) Log.i("ahd", "debug: no forced-update button")
                        "force1" -> if (!forceView.press(1)) Log.i("ahd", "debug: no forced-update button")
                        "jobs" -> Log.i("ahd", "debug: update jobs: " + UpdateJobs.describe(this@MainActivity))
                        else -> Log.i("ahd", "debug: update ${updater?.state()} bar=\"${updateBar.shown}\" forced=\"${forceView.shown}\"")
                    }
                    "playpause" -> overlay.togglePause("debug")
                    "noisy" -> media.onNoisy()
                    // Injects an audio focus change as the system would deliver it.
                    "focus" -> media.onFocusChange(when (i.getStringExtra("kind")) {
                        "loss" -> AudioManager.AUDIOFOCUS_LOSS
                        "transient" -> AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                        "duck" -> AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                        else -> AudioManager.AUDIOFOCUS_GAIN
                    })
                    "media" -> media.handle(i.getStringExtra("action") ?: "toggle")
                    "show" -> overlay.showControls(i.getBooleanExtra("pin", false))
                    "hide" -> overlay.hideControls()
                    "scrub" -> overlay.debugScrub(i.getFloatExtra("to", 0f))
                    "seek" -> overlay.seekTo(i.getFloatExtra("to", 0f), "debug")
                    "seekby" -> overlay.seekBy(i.getFloatExtra("by", 10f), "debug")
                    "toggle" -> overlay.toggleControls("debug")
                    "play" -> overlay.setPaused(false, "debug")
                    "netpolicy" -> setAllowMobileData(i.getBooleanExtra("allow", false))
                    "pause" -> overlay.setPaused(true, "debug")
                    "next" -> nextEpisode()
                    "cancelnext" -> cancelAutoNext()
                    "skip" -> skipAction()
                    "mobile" -> if (!overlay.noticeAction())
                        Log.i("ahd", "debug: no notice action")
                    "apiprobe" -> NativePlayer.control("apiprobe", JSONObject()
                            .put("n", i.getIntExtra("n", 6))
                            .put("http2", i.getBooleanExtra("http2", true))
                            .apply { i.getStringExtra("path")?.let { put("path", it) } })
                    // Crashes or kills the WebView renderer.
                    "crashrenderer" -> webView.loadUrl("chrome://crash")
                    "killrenderer" -> webView.loadUrl("chrome://kill")
                    "state" -> Unit  // logged below
                    else -> Log.w("ahd", "debug: unknown cmd $cmd")
                }
                val ms = SystemClock.uptimeMillis() - t0
                Log.i("ahd", "debug: $cmd took ${ms} ms; ${overlay.stateText()} fullscreen=$fullscreen pip=$pip stopped=$stopped keepScreenOn=$keepScreenOn sheet=${sheet != null} lang=$lang notice=${overlay.noticeShown()} policy=${networkPolicy()} mainStalls>100ms=$stalls max=${maxStallMs}ms box=${videoBox.width}x${videoBox.height} orientation=${resources.configuration.orientation}; ${media.describe()}")
            }
        }
        debugReceiver = receiver
        val filter = IntentFilter("club.calvavel.android.DEBUG")
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        else
            registerReceiver(receiver, filter)
    }
}
