package club.calvavel.android

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.webkit.WebView
import android.widget.FrameLayout
import club.calvavel.android.update.ForceUpdateView
import club.calvavel.android.update.UpdateBar
import club.calvavel.android.update.UpdateJobs
import club.calvavel.android.update.UpdatePolicy
import club.calvavel.android.update.Updater
import org.json.JSONArray
import org.json.JSONObject

class MainActivity :
    Activity(),
    NativePlayer.Listener,
    BridgeHost.Ui,
    PlayerOverlay.Host,
    TrackSheet.Host,
    MediaControls.Host,
    Updater.Host,
    UpdateBar.Host,
    ForceUpdateView.Host,
    LicensesView.Host {

    private var bridge: BridgeHost? = null
    private var createdAt = 0L
    private lateinit var forceView: ForceUpdateView
    internal var fullscreen = false
    private var nativeOk = false
    internal var pageFailed: Int? = null
    internal var pip = false
    private var playbackOn = false
    internal var powerSave = false
    private lateinit var prefs: SharedPreferences
    private lateinit var root: FrameLayout
    private var siteStarted = false
    private var stopped = false
    private lateinit var updateBar: UpdateBar
    internal lateinit var webView: WebView
    internal val main = Handler(Looper.getMainLooper())
    private var site = "https://app.example"
    private var api = "https://server.app.example"
    private var hosts: List<String> = emptyList()
    private var network = "none"
    private var tuning = BridgeHost.Tuning()
    private var webInsets = intArrayOf(0, 0, 0, 0)

    // Test extras: always an empty intent here, so every extra falls back to its default.
    private fun testExtras(): Intent {
        return Intent()
    }

    /** Time since process start, for marking splash transitions in logcat. */
    private fun sinceStart(): String {
        val now = SystemClock.uptimeMillis()
        return "${now - android.os.Process.getStartUptimeMillis()} ms (onCreate +${now - createdAt})"
    }

    // Boot splash over the page while it loads; hidden by hideBootSplash() or the
    // safety timeout.
    internal var bootSplash: BootSplash? = null
    private var splashReason = ""

    // When the timer fires and the page has neither painted nor failed, the splash
    // goes away while online; offline or after a failure it turns into a retry state.
    private val splashTimeout = Runnable { splashTimedOut() }

    private fun showBootSplash(why: String) {
        if (bootSplash != null) return
        // A failure left over from an earlier load would otherwise send the new splash straight to
        // its error state when the timer fires.
        pageFailed = null
        val splash = BootSplash(this) { retryFromSplash("retry button") }
        bootSplash = splash
        splashReason = why
        // Insert below the update bar so the bar stays on top.
        val index = if (::updateBar.isInitialized && updateBar.parent === root) {
            root.indexOfChild(updateBar)
        } else {
            root.childCount
        }
        root.addView(
            splash, index,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
        )
        // Removing first keeps exactly one timeout pending, whichever path restarts it.
        main.removeCallbacks(splashTimeout)
        main.postDelayed(splashTimeout, 10_000)
        Log.i("ahd", "splash: shown ($why) at +${sinceStart()}")
    }

    private fun splashTimedOut() {
        val splash = bootSplash ?: return
        // While stopped the timeout is never judged, only re-polled each second, so a splash shown
        // in the background outlives the 10 s.
        if (stopped) {
            // Backgrounded: leave the splash up and check again later.
            main.postDelayed(splashTimeout, 1_000)
            return
        }
        // Once the error state is up, a stray timer firing changes nothing; only a retry restarts
        // the countdown.
        if (!splash.showingError) {
            if (pageFailed == null && network != "none") {
                hideBootSplash("timeout after 10000 ms: the page as it is")
                return
            }
            showSplashError()
        }
    }

    /** Turn the splash into its offline or page-failed state with a retry button. */
    private fun showSplashError() {
        val splash = bootSplash ?: return
        // Without a pending timer the error state stays until the viewer retries.
        main.removeCallbacks(splashTimeout)
        val s = strings()
        val offline = network == "none"
        Log.i("ahd", "splash: ${if (offline) "offline" else "page failed ($pageFailed)"} -> retry state")
        splash.showError(
            s.getString(if (offline) R.string.splash_offline else R.string.splash_failed),
            s.getString(if (offline) R.string.splash_offline_hint else R.string.splash_failed_hint),
            s.getString(R.string.splash_retry),
        )
    }

    /** Retry the page load from the splash. */
    private fun retryFromSplash(why: String) {
        val splash = bootSplash ?: return
        Log.i("ahd", "splash: retry ($why)")
        pageFailed = null
        splash.showLoading()
        main.removeCallbacks(splashTimeout)
        main.postDelayed(splashTimeout, 10_000)
        // An https page already loaded is reloaded; otherwise the last url
        // (or the site) is loaded again
        val url = webView.url
        // A non-https url (empty, blank or an error page) is not reloaded; lastUrl is loaded
        // instead, or the site when lastUrl is empty.
        if (!url.isNullOrEmpty() && url.startsWith("https://")) {
            webView.reload()
        } else {
            webView.loadUrl(lastUrl.ifEmpty { site })
        }
    }

    /** Dismiss the splash with a short fade and drop the safety timer. */
    internal fun hideBootSplash(why: String) {
        val splash = bootSplash ?: return
        // Cleared before the fade starts, so a second hide or a late timer returns early, and
        // showBootSplash() may add a fresh splash while the old one is still fading.
        bootSplash = null
        main.removeCallbacks(splashTimeout)
        Log.i("ahd", "splash: $why at +${sinceStart()} ($splashReason) -> fading out")
        splash.dismiss { Log.i("ahd", "splash: gone at +${sinceStart()}") }
    }

    // Null until startUpdater() got a config.
    private var updater: Updater? = null

    // The last page url, loaded again when a retry finds no https page.
    private var lastUrl = ""

    /** Create the updater unless the test extras disable it, and render its first state. */
    private fun startUpdater() {
        val extras = testExtras()
        if (extras.getBooleanExtra("noUpdate", false)) {
            Log.i("ahd", "update: disabled (noUpdate)")
            return
        }
        Updater.setUserAgent(nativeUserAgent())
        val config = Updater.config(
            this, 0L,
            extras.getBooleanExtra("updateNow", false),
            extras.getIntExtra("updateKiBps", 0) * 1024L,
        ) ?: return
        if (Updater.backgroundAllowed(this)) {
            UpdateJobs.ensure(this, "app start")
        } else {
            Log.i("ahd", "update: background job off (debug build without a test update server)")
        }
        val u = Updater.obtain(this, config, this)
        updater = u
        if (u.state().justUpdated != null) {
            // Clear the just-updated notice after a delay.
            main.postDelayed({
                // Reads the field when the timer fires rather than capturing u, so it acts on
                // whatever updater exists then.
                updater?.consumeJustUpdated()
                renderUpdate()
            }, 6_000)
        }
        // A check still running after the grace time lets the site start anyway.
        if (u.state().checking) {
            main.postDelayed({
                siteHoldOver = true
                renderUpdate()
            }, 2_500)
        }
        renderUpdate()
    }

    // The forced gate's only host-level decisions: pause the page while the
    // screen stands in its place, and resume it once the block is lifted.
    // What the screen says and proposes is ForceUpdateView's concern.
    private var forceShown = false

    // Set once the viewer dismissed the update bar; passed to every bar render.
    private var updateDismissed = false

    private fun renderUpdate() {
        val u = updater ?: return
        val s = u.state()
        val block = s.block

        if (UpdatePolicy.showBlock(block, playbackOn)) {
            // enterBlock() runs once per block episode, but the screen is re-rendered on every
            // state change.
            if (!forceShown) enterBlock(block)
            forceView.render(s, block)
            // A forced update starts its download on its own, once, unless the
            // viewer chose to wait.
            if (block == UpdatePolicy.Block.UPDATE && !forceAutoStarted
                && !s.userWaiting
                && (s.phase == Updater.Phase.AVAILABLE
                    || s.phase == Updater.Phase.DOWNLOADING)
            ) {
                forceAutoStarted = true
                // Posted rather than called directly, so accept() runs after this render finishes;
                // a synchronous state change would re-enter renderUpdate() through onUpdateState()
                // mid-render.
                main.post { updater?.accept() }
            }
        } else {
            if (forceShown) leaveBlock()
            // siteStarted keeps startSite() to a single call however often the state is rendered.
            if (!siteStarted && UpdatePolicy.startSite(block, s.checking, siteHoldOver)) {
                startSite()
            }
        }

        // The bar appears only over the plain page: no block, no playback, not fullscreen, not in
        // picture-in-picture and not stopped.
        val site = !forceShown && block == UpdatePolicy.Block.NONE
            && !playbackOn && !fullscreen && !pip && !stopped
        updateBar.render(s, site, updateDismissed)
    }

    private fun enterBlock(block: UpdatePolicy.Block) {
        forceShown = true
        Log.i(
            "ahd",
            "update: FORCED update (${block.name.lowercase()}): the app is blocked (site " +
                (if (siteStarted) "paused" else "not started") + ")"
        )
        // Close whatever floats over the page and leave fullscreen before the
        // block covers it.
        closeSheet()
        closeLicenses()
        if (fullscreen) setFullscreen(false)
        // The isInitialized check avoids touching the lateinit webView before it exists.
        if (siteStarted && ::webView.isInitialized) webView.onPause()
        // webInsets is left, top, right, bottom; only top and bottom reach the block screen.
        forceView.setTopInset(webInsets[1])
        forceView.setBottomInset(webInsets[3])
    }

    private fun leaveBlock() {
        forceShown = false
        forceView.hide()
        Log.i("ahd", "update: forced update lifted")
        // A stopped activity keeps the page paused; only the block is lifted here.
        if (siteStarted && ::webView.isInitialized && !stopped) webView.onResume()
    }

    // Buttons of the forced update screen.
    override fun forceAction(a: ForceUpdateView.Action) {
        val u = updater ?: return
        when (a) {
            ForceUpdateView.Action.UPDATE, ForceUpdateView.Action.OPEN_SITE,
            ForceUpdateView.Action.SETTINGS -> u.accept()
            ForceUpdateView.Action.MOBILE -> u.allowMobile()
            ForceUpdateView.Action.RETRY -> u.retry()
        }
        renderUpdate()
    }

    // ---- update button and state delegate ----

    private var siteHoldOver = false
    private var forceAutoStarted = false
    private var videoPlaying = false

    // Tell the updater when a video starts or stops really playing (playing and
    // not paused).
    private fun playbackStateChanged() {
        // A null bridge counts as not playing; a playing but paused video also counts as not
        // playing.
        val now = bridge?.isPlaying() == true && bridge?.isPaused() != true
        if (now != videoPlaying) {
            videoPlaying = now
            // The updater is told only on an actual change, but the bar is re-rendered every time.
            updater?.onPolicyChanged("playback")
        }
        renderUpdate()
    }

    override fun updatePolicy(): Updater.Policy {
        val (net, cost) = networkState()
        val playing = bridge?.isPlaying() == true && bridge?.isPaused() != true
        // !stopped is passed as the foreground flag.
        return Updater.Policy(net, cost, powerSave, playing, !stopped)
    }

    override fun onUpdateState(s: Updater.State) = renderUpdate()

    // ---- updater.Host ----

    override fun startInstallConfirmation(i: Intent) {
        // startActivity throws when no activity handles the intent; the failure is only logged.
        try {
            startActivity(i)
        } catch (e: Exception) {
            Log.w("ahd", "update: install confirmation: $e")
        }
    }

    // ---- updatebar.Host ----

    override fun openUrl(url: String) = openExternal(url)

    override fun openInstallPermissionSettings() {
        try {
            startActivity(Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:$packageName")))
        } catch (e: Exception) {
            Log.w("ahd", "update: install permission settings: $e")
        }
    }

    override fun updateAction(a: UpdateBar.Action) {
        val u = updater ?: return
        when (a) {
            UpdateBar.Action.UPDATE, UpdateBar.Action.OPEN_SETTINGS,
            UpdateBar.Action.OPEN_SITE -> u.accept()
            // updateDismissed is set before dismiss() so the next render already hides the bar.
            UpdateBar.Action.LATER -> { updateDismissed = true; u.dismiss() }
            UpdateBar.Action.CLOSE -> {
                updateDismissed = true
                // CLOSE also drops the just-updated notice, unlike LATER.
                u.consumeJustUpdated(); u.dismiss()
            }
            UpdateBar.Action.QUIT -> {
                Log.i("ahd", "update: quit (mandatory update declined)")
                finishAndRemoveTask()
            }
            UpdateBar.Action.MOBILE_YES -> u.allowMobile()
            UpdateBar.Action.WIFI_WAIT -> u.waitForWifi()
        }
        renderUpdate()
    }

    /** Startup configuration for the native player, logged with the install id shortened. */
    private fun nativeConfig(): JSONObject {
        val extras = testExtras()
        val (net, cost) = networkState()
        val config = JSONObject().put("filesDir", filesDir.absolutePath)
            .put("cacheDir", cacheDir.absolutePath)
            .put("nativeLibDir", applicationInfo.nativeLibraryDir)
            .put("api", api)
            .put("hosts", JSONArray(hosts))
            .put("uaExtra", "CalvaVelAndroid/0.1.3")
            .put("hevcMain10", DeviceVideo.caps.hevcMain10)
            .put("fastDecode", tuning.fastDecode)
            .put("transferAllowed", cost)
            .put("metered", net == "metered")
            .put("constrained", constrained())
            // Test extras, passed on only when present
            .apply { extras.getStringExtra("hwdec")?.let { put("hwdec", it).also { Log.i("ahd", "player: hwdec forced to $it") } } }
            .apply { if (extras.hasExtra("qtNetLog")) put("qtNetLog", extras.getBooleanExtra("qtNetLog", false)) }
            .apply { if (extras.hasExtra("noSystemProxy")) put("noSystemProxy", extras.getBooleanExtra("noSystemProxy", false)) }
            .apply { if (extras.hasExtra("diagBlocks")) put("diagBlocks", extras.getBooleanExtra("diagBlocks", false)) }
            .apply { if (extras.hasExtra("rescueStalls")) put("rescueStalls", extras.getBooleanExtra("rescueStalls", false)) }
            .apply {
                for (k in listOf("rescueGentle", "fillAhead", "fastConnect"))
                    if (extras.hasExtra(k)) put(k, extras.getBooleanExtra(k, false))
            }
            .apply { extras.getStringExtra("mpvOptions")?.let { put("mpvOptions", it) } }
            .apply { extras.getStringExtra("diskIo")?.let { put("diskIo", if (it == "default") "" else it) } } // "default" clears it
            .apply {
                for (k in listOf("demuxerMaxMiB", "demuxerBackMiB", "cacheSecs", "pieceCacheMiB",
                    "cacheCapMiB", "startTimeoutSec", "noPeersTimeoutSec", "autoNextSec", "fakeFreeMiB"))
                    // Keys are added only when the extra is present, so an absent value is omitted
                    // instead of sent as 0.
                    if (extras.hasExtra(k)) put(k, extras.getIntExtra(k, 0))
            }

        val arch = Updater.buildArch(this)
        val app = Telemetry.app(arch, "0.1.3")
        // The on/off flag is always sent; the endpoint and ids below only when this build may
        // send.
        config.put("telemetry", telemetryOn())
        // Telemetry details only when this build may send.
        if (telemetryAllowed() && app != null) {
            config.put("telemetryApi", "https://server.app.example")
                .put("telemetryDir", Telemetry.dir(this).absolutePath)
                .put("telemetryInstallId", Telemetry.installId(this))
                .put("telemetryVersion", app["version"])
                .put("telemetryArch", app["arch"])
        }

        // For the logcat: a shortened install id, the config itself keeps it whole.
        val redacted = JSONObject(config.toString())
        if (redacted.has("telemetryInstallId")) {
            val id = redacted.getString("telemetryInstallId")
            // take(6) keeps at most six characters, and "..." is appended even when the id is
            // shorter.
            redacted.put("telemetryInstallId", id.take(6) + "...")
        }
        Log.i("ahd", "native config: $redacted")
        return config
    }

    // ---- playback statistics: the viewer's opt-in ----

    /** Whether this build may send playback statistics at all. */
    private fun telemetryAllowed(): Boolean {
        val arch = Updater.buildArch(this)
        return Telemetry.allowed(false, true, arch,
            "0.1.3")
    }

    /** Reporting is on unless the viewer (or the build) said otherwise. */
    private fun telemetryOn(): Boolean = telemetryAllowed()
            && prefs.getBoolean("playbackStats", true)

    /**
     * This reports only the viewer's stored choice, not whether this build may send.
     */
    override fun playbackStatsEnabled(): Boolean =
        prefs.getBoolean("playbackStats", true)

    /** Store the viewer's choice and pass it on to a running native player. */
    override fun setPlaybackStatsEnabled(on: Boolean) {
        prefs.edit().putBoolean("playbackStats", on).apply()
        Log.i("ahd", "telemetry: viewer switched playback statistics " +
                (if (on) "on" else "off") + " (this build sends: " +
                telemetryAllowed() + ")")
        // The player receives the effective value from telemetryOn(), not the raw switch, and only
        // once the native side is up.
        if (nativeOk) NativePlayer.control("telemetry",
            JSONObject().put("on", telemetryOn()))
    }
}
