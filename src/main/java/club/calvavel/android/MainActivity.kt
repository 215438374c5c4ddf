package club.calvavel.android

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Icon
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.util.Rational
import android.view.OrientationEventListener
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import club.calvavel.android.update.AppPresence
import club.calvavel.android.update.ForceUpdateView
import club.calvavel.android.update.UpdateBar
import club.calvavel.android.update.UpdateJobs
import club.calvavel.android.update.UpdatePolicy
import club.calvavel.android.update.Updater
import java.io.ByteArrayInputStream
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The app shell: one full-screen WebView onto the site. BridgeJs + BridgeHost add an in-page
 * bridge to the native player. When the bridge can't load (no native library, a WebView
 * without the needed features), the site keeps playing through its web players untouched.
 */
class MainActivity : Activity(), NativePlayer.Listener, BridgeHost.Ui, PlayerOverlay.Host,
  TrackSheet.Host, MediaControls.Host, Updater.Host, UpdateBar.Host, ForceUpdateView.Host,
  LicensesView.Host {

  private lateinit var prefs: SharedPreferences

  private lateinit var root: FrameLayout
  internal lateinit var webView: WebView
  private lateinit var video: SurfaceView
  /** Holds [video] and the player overlay. */
  private lateinit var videoBox: FrameLayout
  private lateinit var overlay: PlayerOverlay
  private lateinit var media: MediaControls
  private lateinit var updateBar: UpdateBar
  private lateinit var forceView: ForceUpdateView
  private var sheet: TrackSheet? = null

  private var site = DEFAULT_SITE
  private var api = DEFAULT_API

  // Hosts whose pages stay inside the WebView.
  private var hosts: List<String> = emptyList()

  private var bridge: BridgeHost? = null
  private var tuning = BridgeHost.Tuning()
  // The app UI follows the language of the page; Russian by default.
  private var lang = ""
  private var langRes: Resources? = null
  private var pipEnabled = true

  internal val main = Handler(Looper.getMainLooper())

  private var blockAnalytics = false
  /** Bridge interop. nativeOk decides whether the injection ever runs: no native player,
   *  no bridge — the site then plays through its web players. */
  private var nativeOk = false
  // Whether playback is on: the network and power notices are shown only then.
  private var playbackOn = false
  /** Fullscreen is on. */
  internal var fullscreen = false
  private var stopped = false
  private var pageFrozen = false
  /** Error code of the last main-frame load failure. */
  internal var pageFailed: Int? = null
  /** Generation of the fullscreen exit in flight; a newer enter/leave supersedes it.
   *  0 = nothing in flight. */
  internal var leavingFs = 0
  private var leaveSeq = 0
  private var leaveTimeout: Runnable? = null // see leaveFullscreen()
  // Run once after the "closed" player event arrives.
  private var backAfterClose: Runnable? = null
  private var resumed = false
  /** Leaves fullscreen once the phone has been held upright, if auto-rotate is on. */
  internal val tiltExit = Runnable {
    // Runs only when not in PiP, not already leaving fullscreen, and the phone is still upright.
    if (fullscreen && !pip && leavingFs == 0 && tiltUpright) {
      if (!autoRotateOn()) {
        Log.i(TAG, "video: phone upright, auto-rotate off -> fullscreen stays")
        return@Runnable
      }
      // The 600 ms in this text should match TILT_EXIT_MS.
      Log.i(TAG, "video: phone held upright for 600 ms -> leaving fullscreen")
      setFullscreen(false)
    }
  }
  private var tilt: OrientationEventListener? = null
  /** The phone is held upright. */
  internal var tiltUpright = false
  /** The phone has been seen in landscape. */
  internal var tiltSawLandscape = false
  // The state the picture-in-picture params were last sent for.
  private var pipKey = ""

  private var autoplayDone = false
  private var autoplayPageLoaded = false

  // Last video rect from the page with a usable size.
  private var rect = intArrayOf(0, 0, 0, 0) // x,y,w,h
  private var rectVisible = false
  private var videoPlaying = false
  private var keepScreenOn = false

  private var thermalListener: PowerManager.OnThermalStatusChangedListener? = null

  private var mediaReceiver: BroadcastReceiver? = null
  private var powerReceiver: BroadcastReceiver? = null

  private var forceAutoStarted = false
  private var siteHoldOver = false

  /** Last committed address — the renderer-recovery reload goes back to it
   *  (the kill itself does not say where we were). */
  private var lastUrl: String = ""

  /** Pending intent for the idle command, built on first use. */
  private val idleAlarmIntent by lazy { media.pending(CMD_IDLE) }

  /** Puts the page back to the window's size unless fullscreen or PiP took over again. */
  private val unfreezePage = Runnable {
    // Checked again when run, since fullscreen or PiP may have come back after this was posted.
    if (!fullscreen && !pip && pageFrozen) {
      pageFrozen = false
      val params = webView.layoutParams as FrameLayout.LayoutParams
      params.width = ViewGroup.LayoutParams.MATCH_PARENT
      params.height = ViewGroup.LayoutParams.MATCH_PARENT
      webView.layoutParams = params
      Log.i(TAG, "web: page size follows the window again")
    }
  }

  /** Applies the constrained state once it has settled, if it changed. */
  private val constrainedSettle = Runnable {
    val raw = rawConstrained()
    // No change, no policy update.
    if (raw == constrainedOn) return@Runnable
    constrainedOn = raw
    // Entering the constrained state resets the notice flag, so the power notice can show again.
    if (raw) powerNoticeShown = false
    policyChanged()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    createdAt = SystemClock.uptimeMillis()
    // The library's splash is installed before super.onCreate; on exit it is removed at once, and
    // only the handover time is logged.
    installSplashScreen().setOnExitAnimationListener { splash ->
      val at = Rect()
      // If the icon view is unavailable, the rect stays empty and is only logged; the splash is
      // still removed.
      try {
        splash.iconView.getGlobalVisibleRect(at)
      } catch (e: Exception) {
      }
      Log.i(TAG, "splash: system splash handed over at +${sinceStart()} (its icon ${at.toShortString()})")
      splash.remove()
    }
    super.onCreate(savedInstanceState)

    val extras = testExtras()
    prefs = getSharedPreferences("settings", MODE_PRIVATE)
    site = extras.getStringExtra("site") ?: DEFAULT_SITE
    api = extras.getStringExtra("api") ?: DEFAULT_API
    // The default host alongside whichever host we were given.
    hosts = listOf(Uri.parse(DEFAULT_SITE).host!!, Uri.parse(site).host!!).distinct()
    // Overrides the default only when the extra is present, so its fallback value is never used.
    if (extras.hasExtra("blockAnalytics")) blockAnalytics = extras.getBooleanExtra("blockAnalytics", true)
    // An explicit extra wins over the saved preference.
    allowMobileData = if (extras.hasExtra("allowMobileData")) {
      extras.getBooleanExtra("allowMobileData", false)
    } else {
      prefs.getBoolean(PREF_MOBILE, false)
    }
    pipEnabled = extras.getBooleanExtra("pip", true)
    // Multiplied as Long so large second counts cannot overflow Int; the default 600 s gives
    // 600_000 ms, the same as the field's initial value.
    bgIdleMs = extras.getIntExtra("bgIdleSec", 600) * 1000L

    // Log the device and its hardware video decoders.
    val caps = DeviceVideo.caps
    Log.i(
      TAG,
      "device: ${Build.MANUFACTURER} ${Build.MODEL} ${Build.HARDWARE}/${Build.BOARD}, " +
        "hw decoders: avc1080=${caps.avc1080} hevc1080=${caps.hevc1080} hevcMain10=${caps.hevcMain10} " +
        "${caps.decoders}",
    )
    tuning = BridgeHost.Tuning(
      extras.getBooleanExtra("fastDecode", true),
      extras.getBooleanExtra("litePlayback", true),
    )
    Log.i(TAG, "tuning: $tuning")

    network = currentNetwork()
    readPower()
    edgeToEdge()

    root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
    video = SurfaceView(this)
    videoBox = FrameLayout(this)
    setLanguage(site)
    overlay = PlayerOverlay(this, this)
    media = MediaControls(this, this)
    videoBox.addView(video, FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT,
    ))
    videoBox.addView(overlay, FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT,
    ))
    // Starts at 1x1 and GONE, so the video takes no room and is not drawn at start.
    root.addView(videoBox, FrameLayout.LayoutParams(1, 1))
    videoBox.visibility = View.GONE

    updateBar = UpdateBar(this, this)
    root.addView(updateBar, FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT,
    ))

    forceView = ForceUpdateView(this, this)
    root.addView(forceView, FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT,
    ))

    setContentView(root)

    showBootSplash("start")
    root.setOnApplyWindowInsetsListener { _, insets ->
      applyInsets(insets)
      // Consumed here, so child views never see the insets; applyInsets is the only place they are
      // handled.
      WindowInsets.CONSUMED
    }

    video.holder.addCallback(object : SurfaceHolder.Callback {
      override fun surfaceCreated(h: SurfaceHolder) {
        NativePlayer.nativeAttachSurface(h.surface)
        // Video output was switched off when the surface went away; switch it back on.
        if (surfaceLost && bridge?.isPlaying() == true) {
          surfaceBackAt = SystemClock.uptimeMillis()
          Log.i(TAG, "video: surface back while playing (stopped=$stopped pip=$pip)")
          NativePlayer.control("video", JSONObject().put("on", true))
        }
        surfaceLost = false
      }

      override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        NativePlayer.nativeSurfaceSize(width, height)
      }

      override fun surfaceDestroyed(h: SurfaceHolder) {
        NativePlayer.nativeDetachSurface()
        // No surface to draw on: switch video output off until one returns.
        val playing = bridge?.isPlaying() == true
        // surfaceLost is set only while playing, so surfaceCreated does not switch video on for a
        // player that was idle.
        if (playing) {
          surfaceLost = true
          NativePlayer.control("video", JSONObject().put("on", false))
        }
      }
    })

    watchNetwork()
    watchPower()
    registerMediaReceiver()
    registerDebugReceiver()
    startWatchdog()
    AppPresence.activityAlive = true
    // Kept until startSite, which may run later, once the updater lets the site start.
    savedState = savedInstanceState

    // Without an updater the site starts at once.
    startUpdater()
    if (updater == null) startSite()
    if (intent.action == ACTION_INSTALL_UPDATE) updater?.requestInstall()
  }

  private var savedState: Bundle? = null

  /** The WebView and the native player are started once only. */
  private var siteStarted = false

  private fun startSite() {
    // A second call does nothing, so the player and WebView are never built twice.
    if (siteStarted) return
    siteStarted = true
    // If load() fails, && skips nativeInit.
    nativeOk = NativePlayer.load() && NativePlayer.nativeInit(nativeConfig().toString(), this)
    Log.i(TAG, "native: " + if (nativeOk) NativePlayer.nativeVersions() else "FAILED: ${NativePlayer.loadError}")
    bridge = BridgeHost(this, hosts, tuning)
    createWebView()
    val saved = savedState
    // Cleared so the bundle is used once only.
    savedState = null
    // restoreState returns null when nothing could be restored; then the site URL is loaded fresh.
    val restored = saved?.let { webView.restoreState(it) }
    Log.i(TAG, "web: ${if (restored != null) "restored the saved page state (${webView.url})" else "loading $site"}")
    // With a saved state, autoplay is not run again.
    if (saved != null) autoplayDone = true
    if (restored == null) webView.loadUrl(site)
    // The WebView we just made is resumed. If we're already backgrounded, pause it.
    if (stopped) webView.onPause()
    // Licenses asked for by the launch intent open once the site has started.
    if (intent.action == ACTION_LICENSES) openLicenses()
  }

  private var splashReason = ""
  private var splashDrawSeq = 0

  /** App-start mask over the WebView until the page has drawn (see onPageCommitVisible).
   *  Non-null while it is still up. */
  internal var bootSplash: BootSplash? = null

  private var surfaceBackAt = 0L
  private var surfaceLost = false

  private var lastStateLog = 0L

  /** Pushes the playback state to the media controls once a second while a file is playing. */
  private val stateTick = object : Runnable {
    override fun run() {
      // The tick is not posted again when there is no bridge or nothing is playing. It must be
      // posted again to restart.
      val b = bridge ?: return
      if (!b.isPlaying()) return
      // Without the native library, an all-zero snapshot reads as not paused, at position 0 of 0.
      // Buffering then follows only isStarted.
      val s = if (NativePlayer.loaded) NativePlayer.nativeSnapshot()!! else DoubleArray(8)
      val started = b.isStarted
      // Slots as used here: 0 position, 1 duration, 2..3 cache range, 4 paused, 5 buffering.
      val paused = s[4] != 0.0
      val buffering = !started || s[5] != 0.0
      media.onState(started, paused, buffering, s[0], s[1])
      updatePip()
      // Idle stop is considered only when started and paused.
      updateIdleStop(started && paused)
      val visible = b.isPlaying() && !b.isPaused
      if (videoPlaying != visible) playbackStateChanged()
      // A state line every 30 s while in the background.
      val now = SystemClock.uptimeMillis()
      // Rate-limited: with ticks every 1 s, about one line per 30 ticks.
      if (stopped && now - lastStateLog >= 30_000L) {
        lastStateLog = now
        Log.i(TAG, "background: pos %.1f / %.1f paused=%s buffering=%s cache %.1f..%.1f; %s"
          .format(Locale.ROOT, s[0], s[1], paused, buffering, s[2], s[3], media.describe()))
      }
      main.postDelayed(this, 1_000)
    }
  }

  internal var pip = false
  private var pipEnteredAt = 0L

  private var createdAt = 0L

  private val pipUpdate = Runnable { updatePip() }

  /** Title root of the page now loading — a change of root stops the bridge's playback. */
  private var lastTitleRoot: String? = null

  private var lastShown: Boolean? = null

  private var licenses: LicensesView? = null

  /**
   * Left, top, right, bottom, in pixels.
   */
  private var webInsets = intArrayOf(0, 0, 0, 0)

  /** Display cutout insets — kept apart from webInsets because notch padding belongs
   *  on the player overlay, while the page keeps its own notch handling. */
  private var cutout = intArrayOf(0, 0, 0, 0)

  private var seekFrom = 0.0
  private var seekAt = 0L

  private var seekTarget = -1.0  // >= 0: landing pending, measured on the next "restart" event

  // Test extras: always an empty intent here, so every extra falls back to its default.
  private fun testExtras(): Intent {
    return Intent()
  }

  /** Time since process start, for marking splash transitions in logcat. */
  private fun sinceStart(): String {
    val now = SystemClock.uptimeMillis()
    return "${now - Process.getStartUptimeMillis()} ms (onCreate +${now - createdAt})"
  }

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
    main.postDelayed(splashTimeout, SPLASH_TIMEOUT_MS)
    Log.i(TAG, "splash: shown ($why) at +${sinceStart()}")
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
    Log.i(TAG, "splash: ${if (offline) "offline" else "page failed ($pageFailed)"} -> retry state")
    splash.showError(
      s.getString(if (offline) R.string.splash_offline else R.string.splash_failed),
      s.getString(if (offline) R.string.splash_offline_hint else R.string.splash_failed_hint),
      s.getString(R.string.splash_retry),
    )
  }

  /** Retry the page load from the splash. */
  private fun retryFromSplash(why: String) {
    val splash = bootSplash ?: return
    Log.i(TAG, "splash: retry ($why)")
    pageFailed = null
    splash.showLoading()
    main.removeCallbacks(splashTimeout)
    main.postDelayed(splashTimeout, SPLASH_TIMEOUT_MS)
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
    Log.i(TAG, "splash: $why at +${sinceStart()} ($splashReason) -> fading out")
    splash.dismiss { Log.i(TAG, "splash: gone at +${sinceStart()}") }
  }

  // Null until startUpdater() got a config.
  private var updater: Updater? = null

  /** Create the updater unless the test extras disable it, and render its first state. */
  private fun startUpdater() {
    val extras = testExtras()
    if (extras.getBooleanExtra("noUpdate", false)) {
      Log.i(TAG, "update: disabled (noUpdate)")
      return
    }
    Updater.userAgent = nativeUserAgent()
    val config = Updater.config(
      this, 0L,
      extras.getBooleanExtra("updateNow", false),
      extras.getIntExtra("updateKiBps", 0) * 1024L,
    ) ?: return
    if (Updater.backgroundAllowed(this)) {
      UpdateJobs.ensure(this, "app start")
    } else {
      Log.i(TAG, "update: background job off (debug build without a test update server)")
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
    val barVisible = !forceShown && block == UpdatePolicy.Block.NONE
      && !playbackOn && !fullscreen && !pip && !stopped
    updateBar.render(s, barVisible, updateDismissed)
  }

  private fun enterBlock(block: UpdatePolicy.Block) {
    forceShown = true
    Log.i(
      TAG,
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
    forceView.topInset = webInsets[1]
    forceView.bottomInset = webInsets[3]
  }

  private fun leaveBlock() {
    forceShown = false
    forceView.hide()
    Log.i(TAG, "update: forced update lifted")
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

  // Tell the updater when a video starts or stops really playing (playing and
  // not paused).
  private fun playbackStateChanged() {
    // A null bridge counts as not playing; a playing but paused video also counts as not
    // playing.
    val now = bridge?.isPlaying() == true && bridge?.isPaused != true
    if (now != videoPlaying) {
      videoPlaying = now
      // The updater is told only on an actual change, but the bar is re-rendered every time.
      updater?.onPolicyChanged("playback")
    }
    renderUpdate()
  }

  override fun updatePolicy(): Updater.Policy {
    val (net, cost) = networkState()
    val playing = bridge?.isPlaying() == true && bridge?.isPaused != true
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
      Log.w(TAG, "update: install confirmation: $e")
    }
  }

  // ---- updatebar.Host ----

  override fun openUrl(url: String) = openExternal(url)

  override fun openInstallPermissionSettings() {
    try {
      startActivity(Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:$packageName")))
    } catch (e: Exception) {
      Log.w(TAG, "update: install permission settings: $e")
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
        Log.i(TAG, "update: quit (mandatory update declined)")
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
      .apply { extras.getStringExtra("hwdec")?.let { put("hwdec", it).also { Log.i(TAG, "player: hwdec forced to $it") } } }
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
    val app = Telemetry.app(arch, BuildConfig.VERSION_NAME)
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
    Log.i(TAG, "native config: $redacted")
    return config
  }

  // ---- playback statistics: the viewer's opt-in ----

  /** Whether this build may send playback statistics at all. */
  private fun telemetryAllowed(): Boolean {
    val arch = Updater.buildArch(this)
    return Telemetry.allowed(BuildConfig.DEBUG, BuildConfig.TELEMETRY, arch,
      BuildConfig.VERSION_NAME)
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
    Log.i(TAG, "telemetry: viewer switched playback statistics " +
        (if (on) "on" else "off") + " (this build sends: " +
        telemetryAllowed() + ")")
    // The player receives the effective value from telemetryOn(), not the raw switch, and only
    // once the native side is up.
    if (nativeOk) NativePlayer.control("telemetry",
      JSONObject().put("on", telemetryOn()))
  }

  /** Edge-to-edge: draw under the system bars and cutout, take over the insets ourselves. */
  private fun edgeToEdge() {
    val win = window
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      win.attributes = win.attributes.apply {
        // Lets the window extend into the cutout on the short edges.
        layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
      }
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      win.setDecorFitsSystemWindows(false)
    } else {
      @Suppress("DEPRECATION")
      win.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    }
    // Bar colours are ignored from Android 15 on.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      @Suppress("DEPRECATION")
      run {
        win.statusBarColor = Color.BLACK
        win.navigationBarColor = Color.BLACK
      }
    }
  }

  /** System bars + display cutout, applied as the page's own margins. */
  @Suppress("DEPRECATION")
  private fun applyInsets(ins: WindowInsets) {
    val left: Int
    val top: Int
    val right: Int
    val bottom: Int
    val cut: IntArray
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Ignoring visibility keeps the margins the same when the bars hide in fullscreen, so
      // the page does not jump.
      val sys = ins.getInsetsIgnoringVisibility(
        WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
      val ime = ins.getInsets(WindowInsets.Type.ime())
      left = sys.left
      top = sys.top
      right = sys.right
      // The keyboard, when shown, reaches below the navigation bar: the larger one is the bottom edge.
      bottom = maxOf(sys.bottom, ime.bottom)
      cut = ins.getInsets(WindowInsets.Type.displayCutout()).let {
        intArrayOf(it.left, it.top, it.right, it.bottom)
      }
    } else {
      left = ins.stableInsetLeft
      top = ins.stableInsetTop
      right = ins.stableInsetRight
      // Before R, systemWindowInsetBottom includes a shown keyboard, and the stable inset
      // does not.
      bottom = maxOf(ins.stableInsetBottom, ins.systemWindowInsetBottom)
      cut = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        ins.displayCutout?.let {
          intArrayOf(it.safeInsetLeft, it.safeInsetTop, it.safeInsetRight, it.safeInsetBottom)
        } ?: intArrayOf(0, 0, 0, 0)
      } else intArrayOf(0, 0, 0, 0)
    }
    cutout = cut

    val fresh = intArrayOf(left, top, right, bottom)
    // Margins are reassigned only on a real change, because each reassignment triggers a new
    // layout pass.
    if (!fresh.contentEquals(webInsets)) {
      webInsets = fresh
      Log.i(TAG, "window: insets l=$left t=$top r=$right b=$bottom" +
        " (cutout ${cut.joinToString()})")
      // Insets can arrive before the WebView exists. createWebView then applies the stored
      // margins itself.
      if (::webView.isInitialized) applyWebMargins()
    }
    // Runs even when the margins did not change: the cutout is stored anew each time and the
    // padding also depends on fullscreen and pip.
    applyOverlayPadding()
    if (::updateBar.isInitialized && updateBar.bottomInset != bottom) updateBar.bottomInset = bottom
    if (::forceView.isInitialized && (forceView.topInset != top || forceView.bottomInset != bottom)) {
      forceView.topInset = top; forceView.bottomInset = bottom
    }
    // The licenses screen is its own view over the WebView, so the page's margins
    // do not reach it.
    licenses?.setInsets(webInsets[1], webInsets[3])
  }

  // The page gets the window minus the system bars, cutout and keyboard, as margins.
  private fun applyWebMargins() {
    (webView.layoutParams as? FrameLayout.LayoutParams)?.let {
      if (it.leftMargin != webInsets[0] || it.topMargin != webInsets[1]
        || it.rightMargin != webInsets[2] || it.bottomMargin != webInsets[3]
      ) {
        it.setMargins(webInsets[0], webInsets[1], webInsets[2], webInsets[3])
        webView.layoutParams = it
      }
    }
  }

  // In fullscreen the player overlay is indented to the cutout's safe area.
  private fun applyOverlayPadding() {
    if (!::overlay.isInitialized) return
    // In picture-in-picture the overlay fills the small window, so it gets no cutout padding.
    if (fullscreen && !pip) overlay.setPadding(cutout[0], cutout[1], cutout[2], cutout[3])
    else overlay.setPadding(0, 0, 0, 0)
  }

  @SuppressLint("SetJavaScriptEnabled")
  private fun createWebView() {
    WebView(this).also { web ->
      webView = web
      // Index 0 keeps the WebView beneath the overlay and the other views.
      root.addView(web, 0, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT).apply {
        setMargins(webInsets[0], webInsets[1], webInsets[2], webInsets[3])
      })
      // Re-lay the video when the page moves within the window.
      web.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, orr, ob ->
        if (l != ol || t != ot) layoutVideo("page moved")
      }

      web.overScrollMode = View.OVER_SCROLL_NEVER
      web.setBackgroundColor(getColor(R.color.page_bg))

      web.settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        mediaPlaybackRequiresUserGesture = true
        setSupportMultipleWindows(false)
        allowFileAccess = false
        allowContentAccess = false
        userAgentString = webUserAgent(this@MainActivity)
      }
      WebView.setWebContentsDebuggingEnabled(false)

      val origins = hosts.flatMap { listOf("https://$it", "https://*.$it") }.toSet()
      val host = bridge!!
      val gotWebMessages = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
      val gotDocStart = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
      val wv = WebViewCompat.getCurrentWebViewPackage(this@MainActivity)
      Log.i(TAG, "web: ${wv?.let { it.packageName + " " + it.versionName }},"
        + " listener=$gotWebMessages docStart=$gotDocStart"
        + ", origins $origins"
        + ", UA \"${web.settings.userAgentString}\"")
      // The bridge needs both the native library and both WebView features. If either is
      // missing, nothing is injected and the page runs unchanged.
      if (!nativeOk) {
        Log.e(TAG, "web: no native player (${NativePlayer.loadError}); site plays with its web players")
      } else if (!gotWebMessages || !gotDocStart) {
        Log.e(TAG, "web: this WebView cannot host the bridge" +
          " (needs WEB_MESSAGE_LISTENER + DOCUMENT_START_SCRIPT); site plays with its web players")
      } else {
        WebViewCompat.addWebMessageListener(web, "ahdNative", origins, host)
        // Registered before any load, so the script runs in every matching document ahead
        // of the page's own scripts.
        WebViewCompat.addDocumentStartJavaScript(web, bridgeScript(), origins)!!
      }
      // Downloads are not handled: log and ignore them.
      web.setDownloadListener { url, _, _, mime, len ->
        Log.i(TAG, "web: download ignored: $mime ${len} bytes ${url.take(120)}")
      }
      web.webChromeClient = PageChromeClient()

      web.webViewClient = object : WebViewClient() {
        // With blockAnalytics, the site's own and third-party analytics requests get an
        // empty 204 with CORS headers, so the page sees them succeed.
        override fun shouldInterceptRequest(view: WebView, req: WebResourceRequest): WebResourceResponse? {
          // Returning null lets the WebView load the request normally.
          if (!blockAnalytics) return null
          val uri = req.url
          val path = uri.path.orEmpty()
          val internal = path.startsWith("/api/analytics/") ||
            path.startsWith("/proxy-api/analytics/")
          val thirdParty = uri.host == "mc.yandex.ru" ||
            uri.host == "www.googletagmanager.com" ||
            uri.host?.endsWith("google-analytics.com") == true
          if (!internal && !thirdParty) return null
          Log.i(TAG, "analytics blocked: ${req.method} ${uri.host}$path")
          // With credentials allowed, CORS will not accept "*", so the request's own
          // Origin is echoed. Without that header, the site's host is used instead.
          val origin = req.requestHeaders["Origin"] ?: ("https://" + Uri.parse(site).host)
          // 204 with an empty body: the page's analytics calls resolve as successes
          // instead of network errors.
          return WebResourceResponse(
            "text/plain", "utf-8", 204, "No Content",
            mapOf(
              "Access-Control-Allow-Origin" to origin,
              "Access-Control-Allow-Credentials" to "true",
              "Access-Control-Allow-Headers" to "content-type",
              "Access-Control-Allow-Methods" to "GET, POST, OPTIONS",
            ),
            ByteArrayInputStream(ByteArray(0)),
          )
        }

        override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean =
          routeNavigation(req.url, req.isForMainFrame)

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
          // The page is about to leave: stop playback before the commit.
          bridge?.stop("navigation")
          // Playback was already stopped above, so the new root is recorded without a
          // comparison.
          lastTitleRoot = titleRoot(url)
          lastUrl = url
          setLanguage(url)
        }

        override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
          lastUrl = url
          setLanguage(url)
          readPageLanguage()
          // Same as on page start: a different title root stops playback.
          val root = titleRoot(url)
          // A null root means no earlier page, so nothing is playing that needs
          // stopping. In-page history changes do not pass through onPageStarted, so this
          // is the only place they are seen.
          if (lastTitleRoot != null && root != lastTitleRoot) bridge?.stop("navigation")
          lastTitleRoot = root
        }

        // The page has painted once: wait for that frame to reach the screen
        // before the splash goes.
        override fun onPageCommitVisible(view: WebView, url: String) {
          // A callback from a WebView already replaced by recreateWebView, or one
          // arriving after the splash is gone or showing an error, must not touch the
          // current splash.
          if (view != webView || bootSplash == null || bootSplash?.showingError == true) return
          Log.i(TAG, "splash: page committed at +${sinceStart()} ($url)")
          // Each commit gets a new sequence number, so the callback can be matched to
          // the latest request when a page commits more than once before drawing.
          splashDrawSeq++
          view.postVisualStateCallback(splashDrawSeq.toLong(),
            PageCommitVisibleCallback(view, this@MainActivity))
        }

        override fun onReceivedError(
          view: WebView, req: WebResourceRequest, err: WebResourceError,
        ) {
          // Only a main-frame failure is a dead page. Sub-resources (art, fonts)
          // fail freely on a bad network and the site copes without.
          if (!req.isForMainFrame || view != webView) return
          Log.w(TAG, "web: main frame failed: ${err.errorCode} ${err.description}" +
            " (${req.url})")
          // Kept as the page's failure code. The splash shows the error only while it is
          // still up.
          pageFailed = err.errorCode
          if (bootSplash != null) showSplashError()
        }

        override fun onPageFinished(view: WebView, url: String) {
          Log.i(TAG, "web: page finished $url")
          readPageLanguage()
          maybeAutoplay()
        }

        // The renderer under the page is gone (killed or crashed): the WebView object
        // lives on but the page does not. Returning true keeps the app alive; the page
        // is recreated on the next turn of the main loop.
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
          Log.e(TAG, "web: renderer gone (crashed=${detail.didCrash()});" +
            " recreating the page ${lastUrl.ifEmpty { site }}")
          // A report from a WebView that was already replaced is still answered true, so
          // the app stays alive, but it does not trigger a second recreation.
          if (view !== webView) return true
          // Posted rather than run inline, so the WebView is not destroyed while its own
          // client callback is still running.
          main.post { recreateWebView() }
          return true
        }
      }
    }
  }

  /** Brings the page up again after a lost renderer: stop playback, detach and destroy
   *  the old WebView, then create a new one and load the last address. */
  private fun recreateWebView() {
    // Read before anything is torn down. An empty lastUrl (no page committed yet) falls back
    // to the site root.
    val url = lastUrl.ifEmpty { site }
    bridge?.stop("renderer-gone")
    val old = webView
    // Detach before destroy, so the root layout never holds a destroyed view.
    root.removeView(old)
    try {
      old.destroy()
    } catch (e: Exception) {
      Log.w(TAG, "web: destroy after renderer loss: $e")
    }
    // createWebView reads bridge with !!, so the bridge must already exist here. It also
    // rebuilds the message listener and document-start script on the new WebView.
    createWebView()
    // In picture-in-picture the splash would cover the small window, so the page reloads
    // without it.
    if (!pip) showBootSplash("renderer-gone")
    webView.loadUrl(url)
    Log.i(TAG, "web: page recreated after the renderer loss: $url")
  }

  private fun routeNavigation(u: Uri, mainFrame: Boolean): Boolean {
    val scheme = u.scheme?.lowercase() ?: return true
    when (scheme) {
      "https", "http" -> {
        val host = u.host ?: return true
        val isHub = hosts.any { host == it || host.endsWith(".$it") }
        if (isHub && scheme == "http") {
          if (mainFrame) webView.loadUrl(u.buildUpon().scheme("https").build().toString())
          return true
        }
        if (!isHub && mainFrame) {
          openExternal(u.toString())
          return true
        }
        return false
      }
      "intent" -> {
        // intent: links open the matching app, or their https fallback
        if (!mainFrame) return true
        try {
          val intent = Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME)
          intent.component = null
          intent.selector = null
          intent.addCategory(Intent.CATEGORY_BROWSABLE)
          try { startActivity(intent) } catch (_: Exception) {
            intent.getStringExtra("browser_fallback_url")?.let { fb ->
              if (fb.startsWith("https://")) openExternal(fb)
            }
          }
        } catch (e: Exception) { Log.w("", "web: bad intent link: $e") }
        return true
      }
      "mailto", "tg", "tel", "whatsapp", "viber", "vk", "sms", "market" -> {
        if (mainFrame) openExternal(u.toString())
        return true
      }
      else -> { Log.i("", "web: navigation to $scheme: dropped"); return true }
    }
  }

  /** Builds prelude + bridge script with the version and feature config baked in. */
  private fun bridgeScript(): String {
    val prelude = assets.open("bridge/prelude.js").bufferedReader().readText()
      .replace("__AHD_VERSION_JSON__", JSONObject.quote(BuildConfig.AHD_CONTRACT_VERSION))
    val bridgeJs = assets.open("bridge/bridge.js").bufferedReader().readText()
    val caps = JSONArray(NativePlayer.nativeCapabilities())
    caps.put("networkPolicy")
    val cfg = JSONObject()
      .put("capabilities", caps)
      .put("engine", "android")
      .put("tweaks", JSONObject().put("infinite", true))
    return "(function(){\n" +
      "if (window.top !== window || !window.ahdNative) return;\n" +
      prelude.replace("__AHD_CFG_JSON__", cfg.toString()) + "\n" +
      bridgeJs +
      "\n})();\n"
  }

  /** Test hook: once the page is up, plays the anime given in the autoplay extras. */
  private fun maybeAutoplay() {
    val extras = testExtras()
    val anime = extras.getIntExtra("autoplayAnime", 0)
    if (anime <= 0 || autoplayDone) return
    val apath = extras.getStringExtra("autoplayPage")
    if (apath != null && !autoplayPageLoaded && apath.startsWith("https://")) {
      autoplayPageLoaded = true
      main.postDelayed({ webView.loadUrl(apath) }, 1500)
      return
    }
    if (apath != null && webView.url?.trimEnd(*charArrayOf()) != apath.trimEnd(*charArrayOf())) return
    autoplayDone = true
    val episode = extras.getIntExtra("autoplayEpisode", 1)
    var extra = ""
    extras.getStringExtra("autoplaySourceId")?.let { extra += ", sourceId: ${JSONObject.quote(it)}" }
    if (extras.hasExtra("autoplayStartAt"))
      extra += ", startAt: ${extras.getIntExtra("autoplayStartAt", 0)}"
    extras.getStringExtra("autoplayLang")?.let { extra += ", lang: ${JSONObject.quote(it)}" }
    extras.getStringExtra("autoplayDub")?.let { extra += JSONObject.quote(it) }
    if (extras.hasExtra("autoplayAutoSkip"))
      extra += ", autoSkip: ${extras.getBooleanExtra("autoplayAutoSkip", false)}"
    val skipStmt = extras.getStringExtra("autoplaySkip")?.let {
      // applied on every 'started' event
      val m = Regex("").find(it) ?: return@let ""
      val (type, s, e) = m.destructured
      "window.addEventListener('animehubdesktop:started', function(e){ var s = " +
        "{animeId: $anime, episode: e.detail.episode, duration: e.detail.duration, " +
        "segments: [{type: '$type', start: $s, end: $e}]}; " +
        "console.log('AUTOPLAY setSkipSegments ' + JSON.stringify(s)); " +
        "d.setSkipSegments(s); });"
    } ?: ""
    val netPolicyQuery = if (extras.hasExtra("autoplaySetPolicy"))
      "if (d.setNetworkPolicy) d.setNetworkPolicy({allowMobileData: ${
        extras.getBooleanExtra("autoplaySetPolicy", false)
      }}).then(function(p){ console.log('AUTOPLAY setNetworkPolicy -> ' + JSON.stringify(p)); });"
    else ""
    val stopAfter = extras.getIntExtra("autoplayStopAfter", 0)
    main.postDelayed({
      val js = """
        (function(){
          var d = window.calvavelDesktop;
          if (!d) { console.log('AUTOPLAY no bridge'); return; }
          console.log('AUTOPLAY bridge version ' + d.version + ' caps ' + JSON.stringify(d.capabilities) + ' engine ' + d.engine);
          ['started','progress','ended','closed','fallback','tracks','network','episode','videoStatus','dubStatus','prefetch'].forEach(function(t){
            window.addEventListener('animehubdesktop:' + t, function(e){ console.log('AUTOPLAY event ' + t + ' ' + JSON.stringify(e.detail).slice(0, 400)); });
          });
          d.ready.then(function(){
            console.log('AUTOPLAY ready');
            if (d.getNetworkPolicy) d.getNetworkPolicy().then(function(p){ console.log('AUTOPLAY networkPolicy ' + JSON.stringify(p)); });
            $netPolicyQuery
            d.availability($anime, $episode).then(function(a){ console.log('AUTOPLAY availability ' + JSON.stringify(a)); });
            d.play({animeId: $anime, episode: $episode, title: 'autoplay'$extra}).then(function(r){ console.log('AUTOPLAY play -> ' + JSON.stringify(r)); });
            var w = Math.min(window.innerWidth, 640);
            d.setVideoRect({x: 0, y: 80, width: w, height: Math.round(w * 9 / 16), visible: true, dpr: window.devicePixelRatio});
            $skipStmt$stopAfter > 0) window.addEventListener('animehubdesktop:started', function(){
              setTimeout(function(){ console.log('AUTOPLAY stop()'); d.stop(); }, $stopAfter""".trimIndent()
      webView.evaluateJavascript(js, null)
    }, 4000)
  }

  /** Keeps the last rect with a usable size; degenerate sizes leave it unchanged. */
  override fun setVideoRect(x: Int, y: Int, w: Int, h: Int, visible: Boolean, why: String) {
    if (w > 1 && h > 1) rect = intArrayOf(x, y, w, h)
    rectVisible = visible
    layoutVideo(why)
    // The PiP source rect follows the video rect.
    schedulePipUpdate()
  }

  private fun layoutVideo(why: String = "") {
    if (bridge?.isPlaying() != true) {
      if (videoBox.visibility != View.GONE) Log.i("", "video: gone ($why)")
      videoBox.visibility = View.GONE
      lastShown = null
      return
    }
    val lp = videoBox.layoutParams as FrameLayout.LayoutParams
    // The video is on screen in fullscreen, in PiP, or while the page shows its rect.
    val onScreen = fullscreen || pip || rectVisible
    if (fullscreen || pip) {
      lp.width = FrameLayout.LayoutParams.MATCH_PARENT
      lp.height = FrameLayout.LayoutParams.MATCH_PARENT
      lp.leftMargin = 0
      lp.topMargin = 0
    } else {
      var w = webView.width.takeIf { it > 0 } ?: root.width.coerceAtLeast(16)
      if (rect[2] > 1) w = rect[2]
      var h = if (rect[3] > 1) rect[3] else w * 9 / 16
      lp.width = w; lp.height = h
      // page rect converted to root coordinates using the WebView's live left/top
      lp.leftMargin = if (onScreen) webView.left + rect[0] else -w - 64
      lp.topMargin = if (onScreen) webView.top + rect[1] else 0
    }
    videoBox.layoutParams = lp
    videoBox.visibility = View.VISIBLE
    // Log only when the on-screen state changes, not on every rect.
    if (onScreen != lastShown) {
      val state = if (onScreen) "shown" else "off screen"
      val where = if (pip) ""
            else if (fullscreen) "fullscreen"
            else "${lp.width}${lp.height}@${rect[0]},${rect[1]}"
      Log.i("", "video: $state $where${if (why.isNotEmpty()) " ($why)" else ""}")
      lastShown = onScreen
    }
  }

  override fun setFullscreen(on: Boolean) {
    if (on && bridge?.isPlaying() != true) return // no surface to fill
    if (on == fullscreen || leavingFs != 0) return
    if (on) { applyFullscreen(true, ""); return }
    leaveFullscreen()
  }

  /** Leaves fullscreen once the uncovered page has drawn, or after a timeout. */
  private fun leaveFullscreen() {
    val b = bridge
    val t0 = SystemClock.uptimeMillis()
    val gen = ++leaveSeq
    leavingFs = gen
    fun release(why: String) {
      if (leavingFs != gen) return // superseded by a newer enter/leave
      leavingFs = 0
      leaveTimeout?.let { main.removeCallbacks(it) }
      leaveTimeout = null
      applyFullscreen(false, "$why after ${SystemClock.uptimeMillis() - t0}")
    }
    if (b == null || pip || !b.isCovered || !::webView.isInitialized) return release("page not covered")
    val fallback = Runnable { release("no answer from the page") }
    leaveTimeout = fallback
    // Fall back if the page never answers.
    main.postDelayed(fallback, LEAVE_WAIT_MS)
    b.setCovered(false) {
      if (leavingFs != gen) return@setCovered // superseded
      val answeredMs = SystemClock.uptimeMillis() - t0
      webView.postVisualStateCallback(gen.toLong(), LeaveFullscreenCallback(::release, answeredMs))
    }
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
      window.decorView.systemUiVisibility = (if (on) View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
        View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION else 0) or
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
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
    val t = tilt ?: TiltOrientationListener(this).also { tilt = it }
    if (t.canDetectOrientation()) t.enable()
  }

  /** Whether system auto-rotate is on. */
  private fun autoRotateOn(): Boolean = try {
    // If the setting cannot be read, this returns false, so tilt never leaves fullscreen.
    Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1
  } catch (e: Exception) { false }

  override fun isFullscreen(): Boolean = fullscreen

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
  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Only outside fullscreen and PiP, where the page is shown at full size again.
    if (!fullscreen && !pip && pageFrozen && newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      main.removeCallbacks(unfreezePage)
      main.post(unfreezePage)
    }
  }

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
    val on = bridge?.isPlaying() == true && bridge?.isPaused != true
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
      manager.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), packageName)
    } else {
      @Suppress("DEPRECATION")
      manager.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), packageName)
    }
    // Only MODE_ALLOWED counts. Default, ignored and errored modes all disable PiP.
    return mode == AppOpsManager.MODE_ALLOWED
  }

  override fun pipAvailable(): Boolean = pipEnabled && pipAllowedBySystem() && bridge?.isStarted == true

  private fun pipAuto(): Boolean {
    val b = bridge ?: return false
    // Unlike pipAvailable, this also requires playback to be unpaused, so leaving the app with
    // a paused video does not auto-enter PiP (API 31+).
    return pipEnabled && b.isStarted && !b.isPaused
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
    else if (ratio.toFloat() < 1f / 2.39f) ratio = Rational(100, 239)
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
    val paused = bridge?.isPaused == true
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
    val key = "${pipAuto()} ${bridge?.isPaused} $width:$height ${visible.flattenToString()} $lang"
    if (key == pipKey) return
    pipKey = key
    try {
      setPictureInPictureParams(pipParams())
    } catch (e: Exception) {
      Log.w(TAG, "pip: params: $e")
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
    Log.i(TAG, "pip: " + if (inPip) "entered" else "left")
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
          Log.i(TAG, "pip: window closed -> pause")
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
      Log.i(TAG, "pip: not available (enabled=" + pipEnabled
          + " system=" + pipAllowedBySystem() + " started=" + bridge?.isStarted + ")")
      return
    }
    closeSheet()
    val ok = try {
      // A thrown exception counts the same as a refusal.
      enterPictureInPictureMode(pipParams())
    } catch (e: Exception) {
      Log.w(TAG, "pip: enter failed: $e"); false
    }
    Log.i(TAG, "pip: enter " + if (ok) "ok" else "refused")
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
          Log.i(TAG, "video: picture back %d ms after the surface returned (position %.2f)".format(
            Locale.ROOT, SystemClock.uptimeMillis() - surfaceBackAt, ev.optDouble("position", -1.0)))
          surfaceBackAt = 0L
        }
        if (seekTarget >= 0.0) {
          val landed = ev.optDouble("position", -1.0)
          val target = seekTarget
          Log.i(TAG, "seek: %.2f -> target %.2f landed %.2f (off by %.2f s) after %d ms".format(
            Locale.ROOT, seekFrom, target, landed, landed - target, SystemClock.uptimeMillis() - seekAt))
          // Cleared before notifying the overlay, so a later "restart" without a new
          // seek is not logged as a landing.
          seekTarget = -1.0
          overlay.onSeekDone(landed)
          main.postDelayed({
            // The indices are read as the log line names them: 0 position, 4 paused, 5
            // buffering.
            val snapshot = NativePlayer.nativeSnapshot()!!
            Log.i(TAG, "seek: 3 s after landing at %.2f: position %.2f, paused=%s, buffering=%s".format(
              Locale.ROOT, landed, snapshot[0], snapshot[4] != 0.0, snapshot[5] != 0.0))
          }, 3000L)
        }
      }
    }
  }

  override fun isStarted(): Boolean = bridge?.isStarted == true

  override fun setPaused(paused: Boolean) {
    // Audio focus is requested only when resuming, before playback restarts.
    if (!paused) media.requestFocus()
    bridge?.setPaused(paused)
  }

  override fun seekTo(seconds: Double, why: String) {
    // The landing is measured when the next "restart" event arrives.
    seekFrom = NativePlayer.nativeSnapshot()!![0]
    seekTarget = seconds
    seekAt = SystemClock.uptimeMillis()
    Log.i(TAG, "seek: " + why + " %.2f -> %.2f".format(Locale.ROOT, seekFrom, seconds))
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
    Log.i(TAG, "controls: next episode"); bridge?.nextEpisode()
  }
  override fun skipAction() {
    Log.i(TAG, "controls: skip button"); bridge?.skipAction()
  }
  override fun cancelAutoNext() {
    Log.i(TAG, "controls: auto-continue cancelled"); bridge?.cancelAutoNext()
  }

  // Audio/subtitle sheet.
  override fun openTracks() {
    // Only one sheet at a time, and only while playing outside picture-in-picture.
    if (sheet != null || bridge?.isPlaying() != true || pip) return
    sheet = TrackSheet(this, this).also {
      // Fullscreen draws over the system bars, so no bottom inset is applied there.
      it.setBottomInset(if (fullscreen) 0 else webInsets[3])
      root.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT))
    }
    Log.i(TAG, "tracks: sheet open")
  }

  override fun closeSheet() {
    sheet?.let { root.removeView(it) }
    sheet = null
  }

  override fun selectDub(label: String) {
    Log.i(TAG, "tracks: dub -> " + label)
    bridge?.selectDub(label)
    closeSheet()
  }

  override fun selectSubtitle(id: Int) {
    Log.i(TAG, "tracks: subtitles -> " + id)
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
      Log.i(TAG, "licenses: not in picture-in-picture")
      return
    }
    val view = LicensesView(this, this)
    view.setInsets(webInsets[1], webInsets[3])
    licenses = view
    root.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT))
    Log.i(TAG, "licenses: open")
  }

  override fun closeLicenses() {
    val view = licenses ?: return
    root.removeView(view)
    licenses = null
    Log.i(TAG, "licenses: closed")
  }

  override fun mediaPlay(why: String) {
    Log.i(TAG, "media: play ($why)")
    // Play and pause commands before playback has started are logged and otherwise dropped.
    if (bridge?.isStarted == true) {
      overlay.setPaused(false, why)
      media.requestFocus()
    }
  }

  override fun mediaPause(why: String) {
    Log.i(TAG, "media: pause ($why)")
    if (bridge?.isStarted == true) {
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
    Log.i(TAG, "media: next episode ($why)")
    bridge?.nextEpisode()
  }

  override fun mediaStop(why: String) {
    Log.i(TAG, "media: stop ($why)")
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
        if (cmd != CMD_IDLE) {
          media.handle(cmd)
          return
        }
        Log.i(TAG, "background: idle alarm")
        // The idle timer is refreshed first, so a player that resumed since the alarm was
        // set clears it.
        updateIdleStop(bridge?.isStarted == true && bridge?.isPaused == true)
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

  // ---- Notifications ----------------------------------------------------------------------
// Without the notification rights the notification simply is not shown, but the playback
// is not affected.
  private fun askNotificationsOnce() {
    // Below API 33 there is no runtime permission to ask for, and notificationsAllowed is left
    // as it is.
    if (Build.VERSION.SDK_INT < 33) return
    val ok = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    media.notificationsAllowed = ok
    if (ok) return
    if (prefs.getBoolean(PREF_ASKED_NOTIF, false)) return
    // An explicit false for "askNotifications" skips the prompt without setting the flag.
    if (testExtras().getBooleanExtra("askNotifications", true).not()) return
    // The flag is saved before the request, so the prompt appears at most once even if it is
    // dismissed.
    prefs.edit().putBoolean(PREF_ASKED_NOTIF, true).apply()
    Log.i(TAG, "notifications: asking for POST_NOTIFICATIONS")
    requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIF)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode != REQ_NOTIF) return
    // An interrupted request gives an empty grantResults array, which counts as denied.
    val ok = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
    media.notificationsAllowed = ok
    Log.i(TAG, "notifications: " + if (ok) "allowed" else "denied (playback works without the notification)")
  }

  // ---- Language ---------------------------------------------------------------------------
// The app UI follows the page: /en/ and /ja/ are told by the URL.
  private fun setLanguage(url: String) {
    // A URL that cannot be parsed gives an empty path and is handled like the root.
    val p = try { Uri.parse(url).path ?: "" } catch (e: Exception) { "" }
    val l = when {
      p == "/en" || p.startsWith("/en/") -> "en"
      p == "/ja" || p.startsWith("/ja/") -> "ja"
      // the root serves Russian, unless a language is already set
      lang.isEmpty() -> "ru"
      else -> return
    }
    applyLanguage(l)
  }

  // Asks the page directly for the language it is in.
  private fun readPageLanguage() {
    if (!::webView.isInitialized) return
    webView.evaluateJavascript("(document.documentElement && document.documentElement.lang) || ''") { v ->
      val l = v?.trim('"')?.lowercase()?.take(2) ?: ""
      if (l == "en" || l == "ja" || l == "ru") applyLanguage(l)
    }
  }

  private fun applyLanguage(l: String) {
    // Re-applying the same language would rebuild the resources and reset the
    // picture-in-picture key for nothing.
    if (l == lang) return
    lang = l
    // resources in the chosen language, apart from the system configuration
    val cfg = Configuration(resources.configuration)
    cfg.setLocale(Locale(l))
    langRes = createConfigurationContext(cfg).resources
    Log.i(TAG, "ui: language " + l)
    if (::overlay.isInitialized) overlay.applyStrings()
    if (::media.isInitialized) media.applyStrings()
    sheet?.refresh()
    // the language has changed - reset the picture-in-picture key
    pipKey = ""
  }

  // Opens the URL outside the app, in a browser.
  override fun openExternal(url: String) {
    try {
      startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(url))
          .addCategory(Intent.CATEGORY_BROWSABLE)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      )
    } catch (e: Exception) {
      Log.w(TAG, "openExternal: " + e)
    }
  }

  // ---- Network policy ---------------------------------------------------------------------
  /** Current network, as [currentNetwork] names it. */
  private var network = "none"  // wifi | metered | none
  private var allowMobileData = false  // the always-on switch
  private var mobileThisSession = false  // "continue on mobile data", gone with the process
  internal var powerSave = false
  private var thermal = 0
  private var constrainedOn = false

  override fun networkState(): Pair<String, Boolean> {
    // Metered transfer needs either the persistent switch or the per-session consent. Wi-Fi
    // always allows it and "none" never does.
    val transfer = network == "wifi" ||
      (network == "metered" && (allowMobileData || mobileThisSession))
    return network to transfer
  }

  @Throws(JSONException::class)
  override fun networkPolicy(): JSONObject {
    val (net, transferAllowed) = networkState()
    return JSONObject()
      .put("allowMobileData", allowMobileData)
      .put("mobileDataThisSession", mobileThisSession)
      .put("network", net)
      .put("transferAllowed", transferAllowed)
      .put("constrained", constrained())
  }

  override fun setAllowMobileData(allow: Boolean) {
    Log.i(TAG, "network: allow mobile data -> " + allow + " (page)")
    allowMobileData = allow
    // turned off - forget the permission for this session too
    if (!allow) mobileThisSession = false
    // commit writes synchronously, so the setting is stored before the jobs are rescheduled.
    prefs.edit().putBoolean(PREF_MOBILE, allow).commit()
    // the background jobs are rescheduled for the new policy
    if (Updater.backgroundAllowed(this)) UpdateJobs.ensure(this, "network policy")
    policyChanged()
  }

  // Power save on, or the thermal status severe or worse.
  private fun rawConstrained() =
    powerSave || thermal >= PowerManager.THERMAL_STATUS_SEVERE

  // The hysteresis: the constrained state follows the raw signal only after it has held
// steady for a while (see powerInputChanged).
  private fun constrained() = constrainedOn

  private fun policyChanged() {
    val (net, transferAllowed) = networkState()
    Log.i(TAG, "policy: network " + net + ", transfer " + (if (transferAllowed) "allowed" else "NOT allowed")
      + ", power save " + powerSave + ", thermal " + thermal + (if (constrained()) " -> constrained" else ""))
    bridge?.networkChanged()
    updateNetworkNotice()
    maybePowerNotice()
    updater?.onPolicyChanged("network")
  }

  // Explains why the transfer stopped; shown only while playback is on.
  private fun updateNetworkNotice() {
    if (!playbackOn) return
    val r = strings()
    val (net, transferAllowed) = networkState()
    when {
      // mobile data is not allowed, but the user can continue just this time
      net == "metered" && !transferAllowed -> overlay.showNotice(
        NOTICE_NET,
        r.getString(R.string.net_paused),
        r.getString(R.string.net_continue_mobile),
        onAction = {
          Log.i(TAG, "network: continue on mobile data (this session)")
          mobileThisSession = true
          policyChanged()
        },
      )
      // There is no internet, so the message is about exactly that, not about "paused"
      net == "none" -> overlay.showNotice(NOTICE_NET, r.getString(R.string.net_offline))
      else -> overlay.hideNotice(NOTICE_NET)
    }
  }

  // Explains a power-constrained mode, once. No button: there is nothing for the user to do.
  private var powerNoticeShown = false
  private fun maybePowerNotice() {
    if (!playbackOn || powerNoticeShown) return
    if (!constrained()) return
    // The network notice takes priority.
    if (overlay.noticeShown() == NOTICE_NET) return
    // Set only after both checks pass. If the network notice blocked it, a later policy change
    // can still show it.
    powerNoticeShown = true
    val r = strings()
    // If power save and heat are both present, the power-save text wins.
    val text = r.getString(if (powerSave) R.string.power_save else R.string.power_hot)
    overlay.showNotice(NOTICE_POWER, text, autoHideMs = 6000)
  }

  private fun currentNetwork(): String {
    val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
    // No active network, or no capabilities for it, is reported as "none".
    val active = cm.activeNetwork ?: return "none"
    val caps = cm.getNetworkCapabilities(active) ?: return "none"
    return if (isMetered(caps)) "metered" else "wifi"
  }

  // metered - a system flag, and not just "not Wi-Fi": the user can mark a Wi-Fi
// network as metered by hand.
  private fun isMetered(caps: NetworkCapabilities): Boolean =
    !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) &&
      !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_TEMPORARILY_NOT_METERED)

  // A network change only updates the state and tells the page about it.
  private fun watchNetwork() {
    val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
    cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
      override fun onCapabilitiesChanged(nw: Network, caps: NetworkCapabilities) =
        update(if (isMetered(caps)) "metered" else "wifi")
      override fun onLost(nw: Network) = update("none")
      private fun update(state: String) {
        // Network callbacks do not arrive on the main thread, so the state is read and
        // changed only in the posted block.
        main.post {
          // Capability updates repeat for the same network. Only a real state change
          // reaches the page and notices.
          if (state == network) return@post
          network = state
          policyChanged()
          // network came back while the first screen shows an error: retry
          if (state != "none" && bootSplash?.showingError == true) {
            retryFromSplash("network back")
          }
        }
      }
    })
  }

  private fun readPower() {
    val pm = getSystemService(POWER_SERVICE) as PowerManager
    powerSave = pm.isPowerSaveMode
    // Below API 29 the thermal status is treated as 0, so only power save can constrain.
    thermal = if (Build.VERSION.SDK_INT >= 29) pm.currentThermalStatus else 0
    constrainedOn = rawConstrained()
    Log.i(TAG, "power: power save " + powerSave + ", thermal " + thermal
      + (if (constrainedOn) " -> constrained" else ""))
  }

  // A changed power input is followed only once it holds: 3 seconds before the
// constrained state turns on, 30 seconds before it turns off.
  internal fun powerInputChanged(what: String) {
    Log.i(TAG, "power: " + what + " (power save " + powerSave + ", thermal " + thermal + ")")
    // Any pending settle is dropped first, so an input that flips back before its delay runs
    // out changes nothing.
    main.removeCallbacks(constrainedSettle)
    // The raw signal already matches the current state, so nothing is pending and the state
    // stays as it is.
    if (rawConstrained() == constrainedOn) return
    // While constrained, turning off waits 30 seconds; otherwise turning on waits 3 seconds.
    // Example: power save flips on at t=0, so the constrained state turns on at t=3s unless
    // the input flips back first.
    main.postDelayed(constrainedSettle, if (constrainedOn) CONSTRAINED_OFF_MS else CONSTRAINED_ON_MS)
  }

  private fun watchPower() {
    val pm = getSystemService(POWER_SERVICE) as PowerManager
    val r = PowerSaveReceiver(pm, this)
    powerReceiver = r
    registerReceiver(r, IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
    if (Build.VERSION.SDK_INT >= 29) {
      // The listener captures this flag to tell its first call apart from later ones.
      var first = true
      val l = PowerManager.OnThermalStatusChangedListener { status ->
        // the first call is the current state at subscribe time, not news
        val initial = first
        first = false
        // A repeated status changes nothing. The first call still clears the flag, so a
        // later real change gets the delay.
        if (status == thermal) return@OnThermalStatusChangedListener
        thermal = status
        // The first status is applied at once, without the delay, and does not go through
        // powerInputChanged.
        if (initial) {
          Log.i(TAG, "power: thermal status " + status + " (listener)")
          constrainedOn = rawConstrained()
          policyChanged()
          return@OnThermalStatusChangedListener
        }
        powerInputChanged("thermal status -> " + status)
      }
      thermalListener = l
      pm.addThermalStatusListener(mainExecutor, l)
    }
  }

  // ---- NativePlayer.Listener --------------------------------------------------------------


  override fun onNativeMessage(json: ByteArray) {
    bridge?.onNativeMessage(json)
  }

  @Deprecated("Deprecated in Java")
  @Suppress("DEPRECATION")
  override fun onBackPressed() {
    val b = bridge
    // forced-update screen: back leaves the app
    if (forceShown) {
      Log.i(TAG, "update: back on the forced-update screen -> leaving the app")
      finishAndRemoveTask(); return
    }
    // The first screen goes first, before sheets and the app itself.
    if (!siteStarted) { finishAndRemoveTask(); return }
    sheet?.let { closeSheet(); return }
    licenses?.let {
      it.back()
      return
    }
    // a modal update bar: back means quit
    if (updateBar.visibility == View.VISIBLE && updateBar.modal) {
      updateAction(UpdateBar.Action.QUIT)
      return
    }
    if (fullscreen) { setFullscreen(false); return }
    if (webView.canGoBack()) {
      // leaving the page while playing: stop the playback first and go back a moment later
      val nextUrl = webView.copyBackForwardList()
        .let { it.getItemAtIndex(it.currentIndex - 1)?.url ?: "" }
      // Playback stops only when the previous entry has a different titleRoot. Going back
      // within the same one keeps playing.
      if (b != null && b.isPlaying() && titleRoot(nextUrl) != titleRoot(webView.url ?: "")) {
        Log.i(TAG, "back: stopping the playback before leaving the page")
        // The runnable clears itself and checks canGoBack again, since history may change
        // during the 800 ms wait.
        backAfterClose = Runnable { backAfterClose = null; if (webView.canGoBack()) webView.goBack() }
        main.postDelayed(backAfterClose!!, 800)
        b.stop("navigation"); return
      }
      webView.goBack(); return
    }
    if (b != null && b.isPlaying()) {
      // At the root while playing: picture-in-picture when available and not paused,
// otherwise into the background.
      if (pipAvailable() && !b.isPaused) { enterPip(); return }
      Log.i(TAG, "back: playing at the root -> background")
      moveTaskToBack(true); return
    }
    super.onBackPressed()
  }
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
    AppPresence.activityAlive = false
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
            "primary" -> if (!updateBar.press(0)) Log.i(TAG, "debug: no update button")
            "secondary" -> if (!updateBar.press(1)) Log.i(TAG, "debug: no update button")
            // Press the forced-update screen's buttons; logs when no button is shown.
            "force0" -> if (!forceView.press(0)) Log.i(TAG, "debug: no forced-update button")
            "force1" -> if (!forceView.press(1)) Log.i(TAG, "debug: no forced-update button")
            "jobs" -> Log.i(TAG, "debug: update jobs: " + UpdateJobs.describe(this@MainActivity))
            else -> Log.i(TAG, "debug: update ${updater?.state()} bar=\"${updateBar.shown}\" forced=\"${forceView.shown}\"")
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
          "scrub" -> overlay.debugScrub(i.getFloatExtra("to", 0f).toDouble())
          "seek" -> overlay.seekTo(i.getFloatExtra("to", 0f).toDouble(), "debug")
          "seekby" -> overlay.seekBy(i.getFloatExtra("by", 10f).toDouble(), "debug")
          "toggle" -> overlay.toggleControls("debug")
          "play" -> overlay.setPaused(false, "debug")
          "netpolicy" -> setAllowMobileData(i.getBooleanExtra("allow", false))
          "pause" -> overlay.setPaused(true, "debug")
          "next" -> nextEpisode()
          "cancelnext" -> cancelAutoNext()
          "skip" -> skipAction()
          "mobile" -> if (!overlay.noticeAction())
            Log.i(TAG, "debug: no notice action")
          "apiprobe" -> NativePlayer.control("apiprobe", JSONObject()
              .put("n", i.getIntExtra("n", 6))
              .put("http2", i.getBooleanExtra("http2", true))
              .apply { i.getStringExtra("path")?.let { put("path", it) } })
          // Crashes or kills the WebView renderer.
          "crashrenderer" -> webView.loadUrl("chrome://crash")
          "killrenderer" -> webView.loadUrl("chrome://kill")
          "state" -> Unit  // logged below
          else -> Log.w(TAG, "debug: unknown cmd $cmd")
        }
        val ms = SystemClock.uptimeMillis() - t0
        Log.i(TAG, "debug: $cmd took ${ms} ms; ${overlay.stateText()} fullscreen=$fullscreen pip=$pip stopped=$stopped keepScreenOn=$keepScreenOn sheet=${sheet != null} lang=$lang notice=${overlay.noticeShown()} policy=${networkPolicy()} mainStalls>100ms=$stalls max=${maxStallMs}ms box=${videoBox.width}x${videoBox.height} orientation=${resources.configuration.orientation}; ${media.describe()}")
      }
    }
    debugReceiver = receiver
    val filter = IntentFilter("club.calvavel.android.DEBUG")
    if (Build.VERSION.SDK_INT >= 33)
      registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
    else
      registerReceiver(receiver, filter)
  }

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
          TAG,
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
    val watchdog = Thread({
      while (!destroyed) {
        val now = SystemClock.uptimeMillis()
        // The tick clears pendingStarted under the same lock, so at most one tick is
        // queued at a time. Posting at the front measures how long the current message
        // blocks, not how long the queue is.
        synchronized(pend) { if (pendingStarted == 0L) { pendingStarted = now; main.postAtFrontOfQueue { val blockedMs = synchronized(pend) { val d = SystemClock.uptimeMillis() - pendingStarted; pendingStarted = 0L; d }; if (blockedMs > 100) { stalls++; if (blockedMs > maxStallMs) maxStallMs = blockedMs; Log.w(TAG, "main thread: blocked ~${blockedMs} ms") } } } }
        try { Thread.sleep(50) } catch (e: InterruptedException) { break }
      }
    }, "ahd-watchdog")
    // As a daemon, this thread does not keep the process alive.
    watchdog.isDaemon = true
    watchdog.start()
  }

  companion object {
    const val ACTION_INSTALL_UPDATE = "club.calvavel.android.INSTALL_UPDATE"
    const val ACTION_LICENSES = "club.calvavel.android.LICENSES"
    private const val CMD_IDLE = "idle"
    private const val CONSTRAINED_OFF_MS = 30000L
    private const val CONSTRAINED_ON_MS = 3000L
    const val DEFAULT_API = "https://api.videosite.example"
    const val DEFAULT_SITE = "https://videosite.example"
    private const val LEAVE_WAIT_MS = 500L
    private const val NOTICE_NET = "network"
    private const val NOTICE_POWER = "power"
    private const val PREF_ASKED_NOTIF = "askedNotifications"
    private const val PREF_MOBILE = "allowMobileData"
    private const val REQ_NOTIF = 11
    private const val SPLASH_TIMEOUT_MS = 10000L
    const val TAG = "ahd"
    const val TILT_EXIT_MS = 600L
    /**
     * Matches a path ending in /episode/<digits> with an optional trailing slash, e.g.
     * "/show/episode/12/".
     */
    private val EPISODE_SUFFIX = Regex("/episode/\\d+/?$")

    // App tokens appended to user-agent strings.
    private fun appTokens(): String = "CalvaVelDesktop/0.1.8 CalvaVelAndroid/0.1.3"

    /** Full UA for a WebView on the device: the system WebView UA plus the app tokens. */
    fun webUserAgent(ctx: Context): String =
      WebSettings.getDefaultUserAgent(ctx) + " " + appTokens()

    /** UA for non-WebView requests: app tokens with the Android release and primary ABI. */
    fun nativeUserAgent(): String =
      "CalvaVelDesktop/0.1.8 (Android ${Build.VERSION.RELEASE}; ${Build.SUPPORTED_ABIS.firstOrNull()}) CalvaVelAndroid/0.1.3"

    // "https://host.example/ru/anime/NAME/episode/3"
    // -> "host.example/ru/anime/NAME" (show, episode stripped).
    fun titleRoot(url: String): String {
      val u = Uri.parse(url)
      // The path is trimmed first, so "/ru/anime/NAME/episode/3/" becomes "/ru/anime/NAME".
      // Query and fragment are dropped, and a missing host gives "".
      return (u.host ?: "") + EPISODE_SUFFIX.replace((u.path ?: "").trimEnd('/'), "")
    }
  }
}
