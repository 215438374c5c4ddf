package club.calvavel.android

import android.app.Activity
import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.util.Rational
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import club.calvavel.android.update.AppPresence
import club.calvavel.android.update.ForceUpdateView
import club.calvavel.android.update.UpdateBar
import club.calvavel.android.update.UpdateJobs
import club.calvavel.android.update.Updater
import org.json.JSONObject

private const val TAG = "ahd"
private const val ACTION_INSTALL_UPDATE = "club.calvavel.android.INSTALL_UPDATE"
private const val ACTION_LICENSES = "club.calvavel.android.LICENSES"

class MainActivity : Activity(), NativePlayer.Listener, BridgeHost.Ui, PlayerOverlay.Host,
        TrackSheet.Host, MediaControls.Host, Updater.Host, UpdateBar.Host, ForceUpdateView.Host,
        LicensesView.Host {

    lateinit var webView: WebView
    private lateinit var videoBox: FrameLayout
    private lateinit var overlay: PlayerOverlay
    private lateinit var media: MediaControls
    private var bridge: BridgeHost? = null
    private var hosts: List<String> = emptyList()
    private var stopped = false
    private var playbackOn = false
    private var siteStarted = false
    private var resumed = false
    private var keepScreenOn = false
    private var powerNoticeShown = false

    /** Force-update screen is shown; the WebView stays paused. */
    private var forceShown = false
    private var updater: Updater? = null

    /** Last playback rectangle for PiP source-rect hints. */
    private var rect = intArrayOf(0, 0, 0, 0)
    private var rectVisible = false
    private var pipEnabled = true
    private var pipKey: String? = null

    val main = Handler(Looper.getMainLooper())

    var fullscreen = false
    var tiltUpright = false
    var tiltSawLandscape = false
    private var tilt: OrientationEventListener? = null

    /** Leaves fullscreen once the device was tilted back upright. */
    val tiltExit = Runnable {
        // Re-checked when it fires, because fullscreen may have ended during the 500 ms delay. It
        // is skipped with auto-rotate off, where tilting does not rotate the screen.
        if (fullscreen && tiltUpright && autoRotateOn()) setFullscreen(false)
    }

    private fun applyFullscreen(on: Boolean, why: String) {
        fullscreen = on
        window.attributes = window.attributes.apply {
            rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT
        }
        val t0 = SystemClock.uptimeMillis()
        requestedOrientation = if (on) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        val t1 = SystemClock.uptimeMillis()
        if (Build.VERSION.SDK_INT >= 30) {
            window.insetsController?.let {
                if (on) {
                    it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    it.hide(WindowInsets.Type.systemBars())
                } else {
                    it.show(WindowInsets.Type.systemBars())
                }
            }
        } else {
            // immersive sticky + fullscreen + hidden navigation, over a stable full-window layout
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (if (on) 4102 else 0) or 0x700
        }
        val t2 = SystemClock.uptimeMillis()
        // The WebView is pinned to its current pixel size before the bars and orientation change,
        // so the page does not re-lay out behind the video.
        freezePage(on)
        // The page counts as covered both in fullscreen and in PiP.
        bridge?.setCovered(on || pip)
        overlay.onFullscreenChanged(on)
        applyOverlayPadding()
        layoutVideo(if (on) "fullscreen" else "inline")
        schedulePipUpdate()
        renderUpdate()
        // The timing is split into the orientation request, the system-bar change and the rest of
        // the relayout.
        Log.i(TAG, "video: fullscreen ${if (on) "on" else "off"} (orientation ${t1 - t0} ms, bars ${t2 - t1} ms, rest " +
                "${SystemClock.uptimeMillis() - t2} ms)" + (if (why.isNotEmpty()) "; $why" else ""))
        watchTilt(on)
    }

    private fun watchTilt(on: Boolean) {
        // Tilt state is reset on every toggle, so a landscape reading from an earlier fullscreen
        // session cannot arm an exit.
        main.removeCallbacks(tiltExit)
        tiltSawLandscape = false
        tiltUpright = false
        if (!on) { tilt?.disable(); return }
        val t = tilt ?: object : OrientationEventListener(this) {
            override fun onOrientationChanged(orientation: Int) {
                if (orientation == ORIENTATION_UNKNOWN || !fullscreen) return
                // Angles 60–120 and 240–300 count as landscape, and 0–20 or 340–359 as upright.
                // Angles in between change nothing. An exit is armed only after landscape was
                // seen, so entering fullscreen while the device is still upright does not drop out
                // at once. Tilting back to landscape within 500 ms cancels it.
                if (orientation in 60..120 || orientation in 240..300) {
                    tiltSawLandscape = true
                    tiltUpright = false
                    main.removeCallbacks(tiltExit)
                } else if ((orientation <= 20 || orientation >= 340) && tiltSawLandscape && !tiltUpright) {
                    tiltUpright = true
                    main.postDelayed(tiltExit, 500L)
                }
            }
        }.also { tilt = it }
        if (t.canDetectOrientation()) t.enable()
    }

    /** Whether system auto-rotate is on. */
    private fun autoRotateOn(): Boolean = try {
        // If the setting cannot be read, this returns false, so tilt never leaves fullscreen.
        Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1
    } catch (e: Exception) { false }
    var pip = false

    override fun isFullscreen(): Boolean = fullscreen

    private var pageFrozen = false
    private fun freezePage(on: Boolean) {
        val lp = webView.layoutParams as FrameLayout.LayoutParams
        if (on) {
            // Nothing is pinned twice, and nothing is pinned before layout, where a width of 0
            // would shrink the page to nothing.
            if (pageFrozen || webView.width <= 0) return
            lp.width = webView.width
            lp.height = webView.height
            webView.layoutParams = lp
            pageFrozen = true
            main.removeCallbacks(unfreezePage)
        } else if (pageFrozen) {
            main.removeCallbacks(unfreezePage)
            // The page is restored 1500 ms after leaving fullscreen so the rotation back can
            // settle first. onConfigurationChanged restores it sooner once portrait arrives.
            main.postDelayed(unfreezePage, 1500)
        }
    }
    private val unfreezePage = Runnable {
        if (!pageFrozen) return@Runnable
        val lp = webView.layoutParams as FrameLayout.LayoutParams
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT
        webView.layoutParams = lp
        pageFrozen = false
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only outside fullscreen and PiP, where the page is shown at full size again.
        if (!fullscreen && !pip && pageFrozen && newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            main.removeCallbacks(unfreezePage)
            main.post(unfreezePage)
        }
    }

    private val stateTick = object : Runnable {
        override fun run() {
            if (!playbackOn) return
            updateKeepScreenOn()
            updateIdleStop(bridge?.isStarted() == true && bridge?.isPaused() == true)
            main.postDelayed(this, 1000L)
        }
    }

    private val pipUpdate = Runnable { updatePip() }

    override fun playbackActive(active: Boolean) {
        playbackOn = active
        AppPresence.playbackOpen = active
        if (!active) {
            AppPresence.markActiveEnded()
            val phase = updater?.state()?.phase
            // When playback ends in the background with an update READY or AVAILABLE, the update
            // job is retried after 5000 ms, but only if background updates are allowed.
            if (stopped && (phase == Updater.Phase.READY || phase == Updater.Phase.AVAILABLE) &&
                    Updater.backgroundAllowed(this)) {
                UpdateJobs.retry(this, 5000L, false, "playback ended in the background")
            }
        }
        if (active) {
            readPageLanguage()
            askNotificationsOnce()
        }
        if (!active) {
            closeSheet()
            if (fullscreen) setFullscreen(false)
        }
        overlay.onPlaybackActive(active)
        media.onActive(active, bridge?.title ?: "", bridge?.episodeNumber ?: 0)
        powerNoticeShown = false
        updateKeepScreenOn()
        layoutVideo()
        // Removing the tick before posting it keeps repeated activations from running two 1 s
        // loops.
        main.removeCallbacks(stateTick)
        if (active) {
            main.post(stateTick)
            updateNetworkNotice()
            maybePowerNotice()
        } else {
            cancelIdleStop()
            pipKey = ""
            updatePip()
        }
        playbackStateChanged()
    }

    private fun updateKeepScreenOn() {
        val on = bridge?.isPlaying() == true && bridge?.isPaused() != true
        // Window flags are touched and logged only when the state actually changes.
        if (on == keepScreenOn) return
        keepScreenOn = on
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        Log.i(TAG, "screen: keep on " + if (on) "yes" else "no")
    }

    // ---- lifecycle -------------------------------------------------------

    /** How long playback may stay paused in the background before it is stopped. */
    private var bgIdleMs = 600000L
    /** Monotonic (elapsedRealtime) pause moment, 0 = none. */
    private var idleSince = 0L
    private val idleAlarmIntent: PendingIntent by lazy {
        // The fixed request code 74 and FLAG_UPDATE_CURRENT give one PendingIntent, so cancel() in
        // cancelIdleStop matches the alarm set here.
        PendingIntent.getBroadcast(this, 74, Intent(this@MainActivity, IdleStopReceiver::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun updateIdleStop(pausedStarted: Boolean) {
        // An idle stop applies only in the background, while playback is started, paused and still
        // loaded. The first tick records the pause and sets a wakeup alarm at idleSince + bgIdleMs
        // (600000 ms = 10 min). Later ticks stop once that much time has passed.
        if (stopped && pausedStarted && bridge?.isPlaying() == true) {
            if (idleSince == 0L) {
                // elapsedRealtime keeps counting through deep sleep, so the 10 minutes include
                // time the device sleeps.
                idleSince = SystemClock.elapsedRealtime()
                val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, idleSince + bgIdleMs, idleAlarmIntent)
                Log.i(TAG, "background: paused -> stopping in ${bgIdleMs / 1000} s unless resumed")
                return
            }
            if (SystemClock.elapsedRealtime() - idleSince >= bgIdleMs) idleStop()
            return
        }
        if (idleSince != 0L) cancelIdleStop()
    }

    private fun cancelIdleStop() {
        if (idleSince == 0L) return
        idleSince = 0L
        val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(idleAlarmIntent)
        Log.i(TAG, "background: idle stop cancelled")
    }

    private fun idleStop() {
        if (idleSince == 0L || bridge?.isPlaying() != true) return
        Log.i(TAG, "background: paused for ${(SystemClock.elapsedRealtime() - idleSince) / 1000} s " +
                "-> stopping the playback (cache freed)")
        // idleSince is cleared before the stop so later ticks or the alarm do not repeat it.
        idleSince = 0L
        bridge?.stop("background-idle")
    }

    override fun onStart() {
        super.onStart()
        stopped = false
        AppPresence.visible = true
        // The page stays paused while the force-update screen is shown.
        if (::webView.isInitialized && !forceShown) webView.onResume()
        NativePlayer.control("background", JSONObject().put("on", false))
        cancelIdleStop()
        Log.i(TAG, "app: foreground")
        updater?.onPolicyChanged("foreground")
        renderUpdate()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        updater?.onResume()
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    override fun onStop() {
        stopped = true
        AppPresence.visible = false
        AppPresence.markActiveEnded()
        // In PiP the window stays visible, so the page keeps running.
        if (::webView.isInitialized && !pip) webView.onPause()
        NativePlayer.control("background", JSONObject().put("on", true))
        val playing = bridge?.isPlaying() == true
        Log.i(TAG, "app: background (playing=$playing, pip=$pip); ${media.describe()}")
        updater?.onPolicyChanged("background")
        renderUpdate()
        super.onStop()
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        if (::webView.isInitialized) webView.saveState(out)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == ACTION_INSTALL_UPDATE) {
            updater?.requestInstall()
            return
        }
        if (intent.action == ACTION_LICENSES) {
            // Licenses and links are ignored until the site has started, and also while the
            // force-update screen is up.
            if (forceShown || !siteStarted) return
            openLicenses()
            return
        }
        val uri = intent.data ?: return
        // only https links to the site's own hosts are opened
        if (intent.action == Intent.ACTION_VIEW && uri.scheme == "https" &&
                hosts.any { uri.host == it || uri.host?.endsWith(".$it") == true } &&
                siteStarted && !forceShown) {
            webView.loadUrl(uri.toString())
            return
        }
        Log.i(TAG, "app: intent ignored: ${intent.action} ${uri.scheme}")
    }

    // ---- native picture-in-picture ------------------------------------------

    private fun pipSupported(): Boolean =
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    private fun pipAllowedBySystem(): Boolean {
        if (!pipSupported()) return false
        val manager = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = if (Build.VERSION.SDK_INT >= 29) {
            manager.unsafeCheckOpNoThrow("android:picture_in_picture", Process.myUid(), packageName)
        } else {
            @Suppress("DEPRECATION")
            manager.checkOpNoThrow("android:picture_in_picture", Process.myUid(), packageName)
        }
        // Only MODE_ALLOWED counts. Default, ignored and errored modes all disable PiP.
        return mode == AppOpsManager.MODE_ALLOWED
    }

    override fun pipAvailable(): Boolean = pipEnabled && pipAllowedBySystem() && bridge?.isStarted() == true

    private fun pipAuto(): Boolean {
        val b = bridge ?: return false
        // Unlike pipAvailable, this also requires playback to be unpaused, so leaving the app with
        // a paused video does not auto-enter PiP (API 31+).
        return pipEnabled && b.isStarted() && !b.isPaused()
    }

    private fun schedulePipUpdate() {
        main.removeCallbacks(pipUpdate)
        // Bursts of changes within 300 ms collapse into one updatePip call.
        main.postDelayed(pipUpdate, 300L)
    }

    private fun pipParams(): PictureInPictureParams {
        val builder = PictureInPictureParams.Builder()
        val w = bridge?.videoWidth ?: 0
        val h = bridge?.videoHeight ?: 0
        // Unknown (0) video dimensions fall back to 16:9.
        var ratio = if (w > 0 && h > 0) Rational(w, h) else Rational(16, 9)
        // keep within the aspect ratio range the system accepts
        if (ratio.toFloat() > 2.39f) ratio = Rational(239, 100)
        else if (ratio.toFloat() < 0.41841003f) ratio = Rational(100, 239)
        builder.setAspectRatio(ratio)
        if (videoBox.visibility == View.VISIBLE && (rectVisible || fullscreen)) {
            val r = Rect()
            // A source-rect hint is given only while the video box is shown and actually on
            // screen. getGlobalVisibleRect returns false when it is clipped away.
            if (videoBox.getGlobalVisibleRect(r) && r.width() > 0) builder.setSourceRectHint(r)
        }
        builder.setActions(pipActions())
        if (Build.VERSION.SDK_INT >= 31) {
            builder.setAutoEnterEnabled(pipAuto())
            builder.setSeamlessResizeEnabled(true)
        }
        return builder.build()
    }

    private fun pipActions(): List<RemoteAction> {
        val st = strings()
        val paused = bridge?.isPaused() == true
        fun action(icon: Int, label: Int, cmd: String) = RemoteAction(
                Icon.createWithResource(this, icon), st.getString(label), st.getString(label), media.pending(cmd))
        val actions = mutableListOf(
                action(R.drawable.ic_back10, R.string.player_back10, "back10"),
                if (paused) action(R.drawable.ic_play, R.string.player_play, "play")
                else action(R.drawable.ic_pause, R.string.player_pause, "pause"),
                action(R.drawable.ic_fwd10, R.string.player_fwd10, "fwd10"),
                action(R.drawable.ic_next, R.string.player_next, "next"),
        )
        // the system caps the action count
        val max = try { maxNumPictureInPictureActions } catch (e: Exception) { 3 }
        return actions.take(max.coerceAtLeast(1))
    }
}
