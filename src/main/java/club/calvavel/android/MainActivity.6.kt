package club.calvavel.android

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import club.calvavel.android.update.ForceUpdateView
import club.calvavel.android.update.UpdateBar
import club.calvavel.android.update.Updater
import java.util.Locale
import org.json.JSONObject

class MainActivity : Activity(), NativePlayer.Listener, BridgeHost.Ui, PlayerOverlay.Host, TrackSheet.Host, MediaControls.Host,
    Updater.Host, UpdateBar.Host, ForceUpdateView.Host, LicensesView.Host {

    private lateinit var root: FrameLayout
    private lateinit var videoBox: FrameLayout
    private lateinit var overlay: PlayerOverlay
    lateinit var webView: WebView
    private var bridge: BridgeHost? = null
    private var sheet: TrackSheet? = null
    private var licenses: LicensesView? = null
    @Volatile
    private var destroyed = false
    private var langRes: Resources? = null
    private var lang = ""
    private lateinit var media: MediaControls
    private var mediaReceiver: BroadcastReceiver? = null
    // Run once after the "closed" player event arrives.
    private var backAfterClose: Runnable? = null
    val main = Handler(Looper.getMainLooper())
    private val stateTick: Runnable

    var pip = false
    private var pageFrozen = false
    var fullscreen = false
    private var stopped = false
    private val unfreezePage: Runnable
    private var pipEnteredAt = 0L
    private var pipEnabled = true
    // The state the picture-in-picture params were last sent for.
    private var pipKey = ""
    private var rect = intArrayOf(0, 0, 0, 0)
    private var webInsets = intArrayOf(0, 0, 0, 0)
    private var idleSince = 0L
    private var bgIdleMs = 600000L
    private var surfaceBackAt = 0L

    private var seekFrom = 0.0
    private var seekTarget = -1.0  // >= 0: landing pending, measured on the next "restart" event
    private var seekAt = 0L

    /**
     * Sends the picture-in-picture params only when something in them may have changed, and never
     * after destroy or on devices without support.
     */
    private fun updatePip() {
        if (!pipSupported() || destroyed) return
        val width = bridge?.videoWidth ?: 0
        val height = bridge?.videoHeight ?: 0
        val visible = Rect()
        // An invisible video box leaves the rect empty, so hiding the box also changes the key
        // below.
        if (videoBox.visibility == View.VISIBLE) videoBox.getGlobalVisibleRect(visible)
        // The key covers everything the params depend on. A change in paused state, video size,
        // visible area or language re-sends them.
        val key = "${pipAuto()} ${bridge?.isPaused()} $width:$height ${visible.flattenToString()} $lang"
        if (key == pipKey) return
        pipKey = key
        try {
            setPictureInPictureParams(pipParams())
        } catch (e: Exception) {
            Log.w("ahd", "pip: params: $e")
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Below API 31 picture-in-picture is not entered automatically.
        if (Build.VERSION.SDK_INT < 31 && pipAuto() && pipAllowedBySystem()) enterPip()
    }

    override fun onPictureInPictureModeChanged(inPip: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(inPip, newConfig)
        pip = inPip
        Log.i("ahd", "pip: " + if (inPip) "entered" else "left")
        if (inPip) {
            pipEnteredAt = SystemClock.uptimeMillis()
            // Sheets and the licence view cannot be used in the small window, so they are closed
            // on entry.
            closeSheet()
            closeLicenses()
            overlay.setPip(true)
            webView.visibility = View.INVISIBLE
            bridge?.setCovered(true)
        } else {
            overlay.setPip(false)
            webView.visibility = View.VISIBLE
            // The page stays covered after leaving picture-in-picture only if the player is still
            // fullscreen.
            bridge?.setCovered(fullscreen)
            if (pageFrozen && !fullscreen) {
                // Removing first leaves at most one pending unfreeze if the mode toggles quickly.
                main.removeCallbacks(unfreezePage)
                main.postDelayed(unfreezePage, 600L)
            }
            // Still stopped a second after leaving: the PiP window was closed, so pause playback.
            main.postDelayed({
                if (stopped && !pip && bridge?.isPlaying() == true) {
                    Log.i("ahd", "pip: window closed -> pause")
                    bridge?.setPaused(true)
                }
            }, 1000L)
        }
        applyOverlayPadding()
        layoutVideo(if (inPip) "pip" else "pip left")
        pipKey = "" // forces the next updatePip to send the params again
        renderUpdate()
    }

    override fun enterPip() {
        if (!pipAvailable() || pip) {
            Log.i("ahd", "pip: not available (enabled=" + pipEnabled
                    + " system=" + pipAllowedBySystem() + " started=" + bridge?.isStarted() + ")")
            return
        }
        closeSheet()
        val ok = try {
            // A thrown exception counts the same as a refusal.
            enterPictureInPictureMode(pipParams())
        } catch (e: Exception) {
            Log.w("ahd", "pip: enter failed: $e"); false
        }
        Log.i("ahd", "pip: enter " + if (ok) "ok" else "refused")
    }

    override fun playerEvent(type: String, ev: JSONObject) {
        overlay.onPlayerEvent(type, ev)
        when (type) {
            "episode" -> media.onEpisode(bridge?.title ?: "", ev.optInt("episode"))
            "closed" -> backAfterClose?.let {
                // Dropping any pending copy before posting makes the action run once. Clearing it
                // afterwards makes a later "closed" event do nothing.
                main.removeCallbacks(it)
                main.post(it)
                backAfterClose = null
            }
            "tracks" -> sheet?.refresh()
            "firstframe" -> {
                schedulePipUpdate()
                media.onEpisode(bridge?.title ?: "", bridge?.episodeNumber ?: 0)
            }
            "pause" -> {
                updateKeepScreenOn()
                // Re-posting the tick runs it promptly after a pause instead of waiting for its
                // next scheduled run.
                main.removeCallbacks(stateTick)
                main.post(stateTick)
                playbackStateChanged()
            }
            "restart" -> {
                // Zero means no surface return is waiting to be timed.
                if (surfaceBackAt > 0L) {
                    Log.i("ahd", "video: picture back %d ms after the surface returned (position %.2f)".format(
                        Locale.ROOT, SystemClock.uptimeMillis() - surfaceBackAt, ev.optDouble("position", -1.0)))
                    surfaceBackAt = 0L
                }
                if (seekTarget >= 0.0) {
                    val landed = ev.optDouble("position", -1.0)
                    val target = seekTarget
                    Log.i("ahd", "seek: %.2f -> target %.2f landed %.2f (off by %.2f s) after %d ms".format(
                        Locale.ROOT, seekFrom, target, landed, landed - target, SystemClock.uptimeMillis() - seekAt))
                    // Cleared before notifying the overlay, so a later "restart" without a new
                    // seek is not logged as a landing.
                    seekTarget = -1.0
                    overlay.onSeekDone(landed)
                    main.postDelayed({
                        // The indices are read as the log line names them: 0 position, 4 paused, 5
                        // buffering.
                        val snapshot = NativePlayer.nativeSnapshot()
                        Log.i("ahd", "seek: 3 s after landing at %.2f: position %.2f, paused=%s, buffering=%s".format(
                            Locale.ROOT, landed, snapshot[0], snapshot[4] != 0.0, snapshot[5] != 0.0))
                    }, 3000L)
                }
            }
        }
    }

    override fun isStarted(): Boolean = bridge?.isStarted() == true

    override fun setPaused(paused: Boolean) {
        // Audio focus is requested only when resuming, before playback restarts.
        if (!paused) media.requestFocus()
        bridge?.setPaused(paused)
    }

    override fun seekTo(seconds: Double, why: String) {
        // The landing is measured when the next "restart" event arrives.
        seekFrom = NativePlayer.nativeSnapshot()[0]
        seekTarget = seconds
        seekAt = SystemClock.uptimeMillis()
        Log.i("ahd", "seek: " + why + " %.2f -> %.2f".format(java.util.Locale.ROOT, seekFrom, seconds))
        bridge?.seekTo(seconds)
    }

    override fun hasTrackChoice(): Boolean {
        val t = bridge?.tracks ?: return false
        // A choice exists with two or more dubs or at least one subtitle track. One dub and no
        // subtitles gives false.
        return (t.optJSONArray("dubs")?.length() ?: 0) > 1 ||
            (t.optJSONArray("subtitles")?.length() ?: 0) > 0
    }

    override fun tracks(): JSONObject? = bridge?.tracks

    override fun nextEpisode() {
        Log.i("ahd", "controls: next episode"); bridge?.nextEpisode()
    }
    override fun skipAction() {
        Log.i("ahd", "controls: skip button"); bridge?.skipAction()
    }
    override fun cancelAutoNext() {
        Log.i("ahd", "controls: auto-continue cancelled"); bridge?.cancelAutoNext()
    }

    // Audio/subtitle sheet.
    override fun openTracks() {
        // Only one sheet at a time, and only while playing outside picture-in-picture.
        if (sheet != null || bridge?.isPlaying() != true || pip) return
        sheet = TrackSheet(this, this).also {
            // Fullscreen draws over the system bars, so no bottom inset is applied there.
            it.setBottomInset(if (fullscreen) 0 else webInsets[3])
            root.addView(it, FrameLayout.LayoutParams(-1, -1))
        }
        Log.i("ahd", "tracks: sheet open")
    }

    override fun closeSheet() {
        sheet?.let { root.removeView(it) }
        sheet = null
    }

    override fun selectDub(label: String) {
        Log.i("ahd", "tracks: dub -> " + label)
        bridge?.selectDub(label)
        closeSheet()
    }

    override fun selectSubtitle(id: Int) {
        Log.i("ahd", "tracks: subtitles -> " + id)
        bridge?.selectSubtitle(id)
        closeSheet()
    }

    /**
     * Falls back to the activity's own resources when no language-specific set is loaded.
     */
    override fun strings(): Resources = langRes ?: resources

    // === Licence browser ===

    override fun openLicenses() {
        // A second open request while the view is shown is ignored.
        if (licenses != null) return
        if (pip) {
            Log.i("ahd", "licenses: not in picture-in-picture")
            return
        }
        val view = LicensesView(this, this)
        view.setInsets(webInsets[1], webInsets[3])
        licenses = view
        root.addView(view, FrameLayout.LayoutParams(-1, -1))
        Log.i("ahd", "licenses: open")
    }

    override fun closeLicenses() {
        val view = licenses ?: return
        root.removeView(view)
        licenses = null
        Log.i("ahd", "licenses: closed")
    }

    override fun mediaPlay(why: String) {
        Log.i("ahd", "media: play ($why)")
        // Play and pause commands before playback has started are logged and otherwise dropped.
        if (bridge?.isStarted() == true) {
            overlay.setPaused(false, why)
            media.requestFocus()
        }
    }

    override fun mediaPause(why: String) {
        Log.i("ahd", "media: pause ($why)")
        if (bridge?.isStarted() == true) {
            overlay.setPaused(true, why)
        }
    }

    override fun mediaSeekBy(seconds: Double, why: String) {
        overlay.seekBy(seconds, why)
    }

    override fun mediaSeekTo(seconds: Double, why: String) {
        overlay.seekTo(seconds, why)
    }

    override fun mediaNext(why: String) {
        Log.i("ahd", "media: next episode ($why)")
        bridge?.nextEpisode()
    }

    override fun mediaStop(why: String) {
        Log.i("ahd", "media: stop ($why)")
        bridge?.stop("app-closed")
    }

    override fun mediaVolume(percent: Int) {
        NativePlayer.control("volume", JSONObject().put("percent", percent))
    }

    // Media commands and the background idle alarm arrive as broadcasts inside the app.
    private fun registerMediaReceiver() {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                val cmd = i.getStringExtra("cmd") ?: return
                if (cmd != "idle") {
                    media.handle(cmd)
                    return
                }
                Log.i("ahd", "background: idle alarm")
                // The idle timer is refreshed first, so a player that resumed since the alarm was
                // set clears it.
                updateIdleStop(bridge?.isStarted() == true && bridge?.isPaused() == true)
                // Zero means not idle. Allowing 5000 ms tolerates an alarm that fires slightly
                // early. With the default 600000 ms, the stop happens once idle for 595000 ms.
                // elapsedRealtime keeps counting during deep sleep.
                if (idleSince != 0L && SystemClock.elapsedRealtime() - idleSince >= bgIdleMs - 5000) {
                    idleStop()
                }
            }
        }
        mediaReceiver = receiver
        val filter = IntentFilter("club.calvavel.android.MEDIA")
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 a runtime receiver must state its export flag. This keeps other apps
            // from sending these commands.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            return
        }
        // Older versions have no such flag, so senders must hold the app's broadcast permission
        // instead.
        registerReceiver(receiver, filter, "$packageName.permission.APP_BROADCAST", null)
    }

}
