package club.calvavel.android

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.view.OrientationEventListener
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.core.splashscreen.SplashScreen

import club.calvavel.android.update.AppPresence
import club.calvavel.android.update.ForceUpdateView
import club.calvavel.android.update.UpdateBar
import club.calvavel.android.update.Updater
import java.util.Locale

import org.json.JSONObject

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

  private var hosts: List<String> = emptyList()

  private var bridge: BridgeHost? = null
  private var updater: Updater? = null
  private var tuning = BridgeHost.Tuning()
  private var lang = ""
  private var langRes: Resources? = null
  private var pipEnabled = true
  private var bgIdleMs = 600_000L

  internal val main = Handler(Looper.getMainLooper())

  private var allowMobileData = false
  private var mobileThisSession = false
  private var blockAnalytics = false
  private var nativeOk = false
  private var playbackOn = false
  /** Fullscreen is on. */
  internal var fullscreen = false
  /** Current network, as [currentNetwork] names it. */
  private var network = "none"
  private var stopped = false
  /**
   * Volatile, as it may be read off the main thread.
   */
  @Volatile private var destroyed = false
  private var pageFrozen = false
  internal var pageFailed: Int? = null
  /** 0 while not leaving fullscreen. */
  internal var leavingFs = 0
  private var leaveSeq = 0
  private var leaveTimeout: Runnable? = null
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
  private var pipKey = ""

  private var autoplayDone = false
  private var autoplayPageLoaded = false

  private var rect: IntArray = intArrayOf(0, 0, 0, 0)
  private var rectVisible = false
  private var videoPlaying = false
  private var keepScreenOn = false

  private var thermal = 0

  private var thermalListener: PowerManager.OnThermalStatusChangedListener? = null

  private var debugReceiver: BroadcastReceiver? = null
  private var mediaReceiver: BroadcastReceiver? = null
  private var powerReceiver: BroadcastReceiver? = null
  private var powerNoticeShown = false
  private var constrainedOn = false

  private var forceAutoStarted = false
  private var forceShown = false
  private var updateDismissed = false
  private var siteHoldOver = false

  private var lastUrl = ""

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
    SplashScreen.installSplashScreen(this).setOnExitAnimationListener { splash ->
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

    val intent = testExtras()
    prefs = getSharedPreferences("settings", MODE_PRIVATE)
    site = intent.getStringExtra("site") ?: DEFAULT_SITE
    api = intent.getStringExtra("api") ?: DEFAULT_API
    // The default host alongside whichever host we were given.
    hosts = listOf(Uri.parse(DEFAULT_SITE).host!!, Uri.parse(site).host!!).distinct()
    // Overrides the default only when the extra is present, so its fallback value is never used.
    if (intent.hasExtra("blockAnalytics")) blockAnalytics = intent.getBooleanExtra("blockAnalytics", true)
    // An explicit extra wins over the saved preference.
    allowMobileData = if (intent.hasExtra("allowMobileData")) {
      intent.getBooleanExtra("allowMobileData", false)
    } else {
      prefs.getBoolean(PREF_MOBILE, false)
    }
    pipEnabled = intent.getBooleanExtra("pip", true)
    // Multiplied as Long so large second counts cannot overflow Int; the default 600 s gives
    // 600_000 ms, the same as the field's initial value.
    bgIdleMs = intent.getIntExtra("bgIdleSec", 600) * 1000L

    // Log the device and its hardware video decoders.
    val caps = DeviceVideo.caps
    Log.i(
      TAG,
      "device: ${Build.MANUFACTURER} ${Build.MODEL} ${Build.HARDWARE}/${Build.BOARD}, " +
        "hw decoders: avc1080=${caps.avc1080} hevc1080=${caps.hevc1080} hevcMain10=${caps.hevcMain10} " +
        "${caps.decoders}",
    )
    tuning = BridgeHost.Tuning(
      intent.getBooleanExtra("fastDecode", true),
      intent.getBooleanExtra("litePlayback", true),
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
        if (surfaceLost && bridge?.isPlaying == true) {
          surfaceBackAt = SystemClock.uptimeMillis()
          Log.i(TAG, "video: surface back while playing (stopped=$stopped pip=$pip)")
          NativePlayer.control("video", JSONObject().put("on", true))
        }
        surfaceLost = false
      }

      override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, hh: Int) {
        NativePlayer.nativeSurfaceSize(w, hh)
      }

      override fun surfaceDestroyed(h: SurfaceHolder) {
        NativePlayer.nativeDetachSurface()
        // No surface to draw on: switch video output off until one returns.
        val playing = bridge?.isPlaying == true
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
    AppPresence.setActivityAlive(true)
    // Kept until startSite, which may run later, once the updater lets the site start.
    savedState = savedInstanceState

    // Without an updater the site starts at once.
    startUpdater()
    if (updater == null) startSite()
    if (this.intent.action == "club.calvavel.android.INSTALL_UPDATE") updater?.requestInstall()
    // Licenses open here only if the site already started.
    if (this.intent.action == ACTION_LICENSES && siteStarted) openLicenses()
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
  }

  private var splashReason = ""
  private var splashDrawSeq = 0

  internal var bootSplash: BootSplash? = null

  private var idleSince = 0L

  private var surfaceBackAt = 0L
  private var surfaceLost = false
  @Volatile private var stalls = 0
  @Volatile private var maxStallMs = 0L

  private var lastStateLog = 0L

  /** Pushes the playback state to the media controls once a second while a file is playing. */
  private val stateTick = object : Runnable {
    override fun run() {
      // The tick is not posted again when there is no bridge or nothing is playing. It must be
      // posted again to restart.
      val b = bridge ?: return
      if (!b.isPlaying) return
      // Without the native library, an all-zero snapshot reads as not paused, at position 0 of 0.
      // Buffering then follows only isStarted.
      val s = if (NativePlayer.loaded) NativePlayer.nativeSnapshot() else DoubleArray(8)
      val started = b.isStarted
      // Slots as used here: 0 position, 1 duration, 2..3 cache range, 4 paused, 5 buffering.
      val paused = s[4] != 0.0
      val buffering = !started || s[5] != 0.0
      media.onState(started, paused, buffering, s[0], s[1])
      updatePip()
      // Idle stop is considered only when started and paused.
      updateIdleStop(started && paused)
      val visible = b.isPlaying && !b.isPaused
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

  private var lastTitleRoot: String? = null

  internal var powerSave = false

  private var lastShown: Boolean? = null

  private val splashTimeout = Runnable { splashTimedOut() }

  private var licenses: LicensesView? = null

  private var webInsets = intArrayOf(0, 0, 0, 0)

  private var cutout = intArrayOf(0, 0, 0, 0)

  private var seekFrom = 0.0
  private var seekAt = 0L

  private var seekTarget = -1.0

  companion object {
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
    private const val TILT_EXIT_MS = 600L
    /**
     * Matches a path ending in /episode/<digits> with an optional trailing slash, e.g.
     * "/show/episode/12/".
     */
    private val EPISODE_SUFFIX = Regex("/episode/\\d+/?$")
  }
}
