/*
 * Draws native playback controls over a video surface and turns touches into host calls. Taps show
 * or hide the controls, double taps and buttons seek or toggle pause, and the seek bar seeks only
 * once, when a drag is committed. Playback state comes from a polled native snapshot that
 * refresh() reads; a main-thread tick runs it every 250 ms while the controls are shown and every
 * 500 ms otherwise, and refresh() then updates the time text, seek bar, spinner and play icon.
 * Local seeks and pause toggles are written ahead of the snapshot, through pendingSeek and
 * pauseOverrideUntil, so polling does not snap the UI back. onPlaybackActive(true) starts the
 * tick, and most controller calls return early until the host reports a first frame.
 */
package club.calvavel.android

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import org.json.JSONObject

/**
 * Touch layer + native controls over the video surface.
 *
 *  - single tap → toggle controls, double tap on the left/right half → -/+10 s.
 *    Tracks and PiP buttons are shown only when supported. Compact and
 *    fullscreen boxes adapt the layout.
 *  - seek bar: during a drag the label shows the target time; the seek is
 *    issued once on release.
 *  - pinned controls don't auto-hide.
 *  - EOF: play at the end restarts from 0.
 */
class PlayerOverlay(ctx: Context, private val host: Host) : FrameLayout(ctx) {

  /**
   * Every user action leaves the overlay through these callbacks. strings() is read again on each
   * use, so labels follow whatever resources the host returns when applyStrings or refresh next
   * runs.
   */
  interface Host {
    fun setPaused(paused: Boolean)
    fun seekTo(seconds: Double, why: String)
    fun isStarted(): Boolean
    fun isFullscreen(): Boolean
    fun setFullscreen(on: Boolean)
    fun pipAvailable(): Boolean
    fun enterPip()
    fun hasTrackChoice(): Boolean
    fun openTracks()
    fun nextEpisode()
    /** Runs the current skip action (action pill tap). */
    fun skipAction()
    /** Cancels a running auto-continue countdown. */
    fun cancelAutoNext()
    /** UI strings for the overlay. */
    fun strings(): Resources
  }

  /**
   * The tick, countdown and hide timers are all posted here so they run on the UI thread; each can
   * be cancelled with removeCallbacks because the same Runnable object is reused.
   */
  private val main = Handler(Looper.getMainLooper())
  private val dp = resources.displayMetrics.density
  /**
   * Converts dp to whole pixels by truncation, e.g. at density 2.75, dp(44f) = 121 px.
   */
  private fun dp(v: Float) = (v * dp).toInt()

  // ---- playback state
  private var active = false
  /**
   * Set by the "firstframe" event, or by refresh once the host reports started. Gates the paused
   * chip, the skip pill and the loading text.
   */
  private var started = false
  private var paused = false
  /**
   * Starts true so the spinner shows until a snapshot after the first frame clears it.
   */
  private var buffering = true
  private var eof = false
  private var position = 0.0
  private var duration = 0.0
  private var bufStart = 0.0
  private var bufEnd = 0.0
  /**
   * Two quick +10 taps from 100 s chain to 120 s, because seekBy builds on this target rather than
   * on a position that has not landed yet. Cleared by onSeekDone, by the "episode" event, or after
   * 15 s in refresh.
   */
  private var pendingSeek = -1.0          // while >= 0 the polled position is ignored
  private var seekingSince = 0L          // when the native seeking flag was first seen
  /**
   * Uptime of the last seekTo, used only for the 15 s release of pendingSeek in refresh.
   */
  private var seekIssuedAt = 0L
  /**
   * Uptime in ms; until then refresh keeps the locally flipped paused flag instead of the
   * snapshot's.
   */
  private var pauseOverrideUntil = 0L    // optimistic pause state after a toggle
  private var scrubbing = false
  private var pinned = false             // controls don't auto-hide
  /**
   * Logical state. The controls view can still be VISIBLE and fading out while this is already
   * false.
   */
  private var shown = false
  /**
   * Uptime of the last touched(). refresh hides unpinned controls once this is more than
   * AUTO_HIDE_MS old.
   */
  private var lastInteraction = 0L

  // ---- ripple indicators
  private val ripple = RippleView(ctx)

  // ---- elements ----
  private val controls = FrameLayout(ctx)
  private val scrim = View(ctx)
  private val centerRow = LinearLayout(ctx)
  private val back10 = IconButton(ctx, Icon.BACK10, filled = false)
  private val playPause = IconButton(ctx, Icon.PAUSE, filled = true)
  private val fwd10 = IconButton(ctx, Icon.FWD10, filled = false)
  private val bottomBar = LinearLayout(ctx)
  private val timeText = TextView(ctx)
  private val seek = SeekView(ctx)
  private val tracksBtn = IconButton(ctx, Icon.TRACKS, filled = false)
  private val nextBtn = IconButton(ctx, Icon.NEXT, filled = false)
  private val fullBtn = IconButton(ctx, Icon.FULLSCREEN, filled = false)
  private val pipBtn = IconButton(ctx, Icon.PIP, filled = false)
  private val pausedChip = TextView(ctx)
  private val scrubLabel = TextView(ctx)
  private val loading = LinearLayout(ctx)
  private val spinner = ProgressBar(ctx)
  private val loadingText = TextView(ctx)
  // transient overlay notice
  private val noticeRow = LinearLayout(ctx)
  private val noticeText = TextView(ctx)
  private val noticeAction = TextView(ctx)
  /**
   * Lets hideNotice(key) dismiss only the notice it was shown for.
   */
  private var noticeKey = ""
  private var noticeOnAction: (() -> Unit)? = null
  private val hideNoticeLater = Runnable { hideNotice() }
  // contextual action pill (skip segment / auto-continue)
  private val actionRow = LinearLayout(ctx)
  private val actionBtn = TextView(ctx)
  private val cancelBtn = TextView(ctx)
  // short info chip
  private val infoChip = TextView(ctx)
  /**
   * Payload of the last "skip" event. Its action, segment, text and undoText fields decide what
   * the action pill says.
   */
  private var skipState = JSONObject()
  private var autoNextLeft = -1  // ≥ 0: auto-continue countdown running
  /**
   * Decrements once per second and reposts itself while the count is above 0. At 0 it stops
   * reposting and leaves the pill showing the zero count; this runnable never calls nextEpisode
   * itself.
   */
  private val countdown = object : Runnable {
    override fun run() {
      // Also makes a stale post harmless after hideAutoNext has set the count to -1.
      if (autoNextLeft <= 0) return
      autoNextLeft--
      updateAction()
      if (autoNextLeft > 0) main.postDelayed(this, 1000)
    }
  }
  private val hideInfo = Runnable { infoChip.visibility = GONE }
  /**
   * Set by relayoutFor: compact hides the ±10 buttons, and shortBox lets the action pill displace
   * the center row.
   */
  private var compact = false
  private var shortBox = true

  companion object {
    const val TAG = "ahd"
    /**
     * Idle time before unpinned, playing controls fade out.
     */
    const val AUTO_HIDE_MS = 3000L
    /**
     * Window after a double tap in which a single tap on the same half seeks again; each such tap
     * extends the window.
     */
    const val SEEK_MODE_MS = 900L
    val BRAND_500 = Color.parseColor("#0068f0")
    val BRAND_400 = Color.parseColor("#2f9dff")
    val ZINC_900 = Color.parseColor("#18181b")

    /**
     * Truncates to whole seconds and clamps negatives to 0. It uses h:mm:ss when either the
     * duration or t reaches an hour, so both halves of "pos / dur" share one form: fmt(75.9, 600)
     * = "1:15", fmt(75.9, 4000) = "0:01:15".
     */
    fun fmt(t: Double, dur: Double): String {
      val s = Math.max(0, t.toInt())
      val h = s / 3600
      val m = (s / 60) % 60
      val sec = s % 60
      val longForm = dur >= 3600 || h > 0
      return if (longForm) "%d:%02d:%02d".format(h, m, sec)
             else "%d:%02d".format(m, sec)
    }
  }

  /**
   * Children are added in z order: ripple, controls, loading, action pill, info chip, then notice.
   * Later children draw above earlier ones and get touches first.
   */
  init {
    clipChildren = false

    // full-size ripple layer
    addView(ripple, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

    // controls layer: center row + bottom bar
    scrim.setBackgroundColor(Color.argb(115, 0, 0, 0))
    // The scrim belongs to the controls layer, so it darkens the video only while the controls are
    // visible.
    controls.addView(scrim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

    centerRow.orientation = LinearLayout.HORIZONTAL
    centerRow.gravity = Gravity.CENTER
    centerRow.addView(back10)
    centerRow.addView(playPause)
    centerRow.addView(fwd10)
    controls.addView(centerRow, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
      Gravity.CENTER))

    bottomBar.orientation = LinearLayout.HORIZONTAL
    bottomBar.gravity = Gravity.CENTER_VERTICAL
    timeText.setTextColor(Color.WHITE)
    timeText.textSize = 12f
    timeText.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    // Tabular numerals keep the label from changing width as the digits tick.
    timeText.setFontFeatureSettings("tnum")
    timeText.setShadowLayer(3 * dp, 0f, 0f, Color.argb(153, 0, 0, 0))
    bottomBar.addView(timeText,
      LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
      marginStart = dp(12f); marginEnd = dp(6f)
    })
    // Zero width with weight 1 gives the seek bar all the space left between the time text and the
    // buttons.
    bottomBar.addView(seek, LinearLayout.LayoutParams(0, dp(44f), 1f))
    bottomBar.addView(nextBtn)
    bottomBar.addView(tracksBtn)
    bottomBar.addView(pipBtn)
    bottomBar.addView(fullBtn)
    controls.addView(bottomBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
      Gravity.BOTTOM))

    pausedChip.setTextColor(Color.WHITE)
    pausedChip.textSize = 12f
    pausedChip.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    pausedChip.background = GradientDrawable().apply {
      cornerRadius = 999f
      setColor(Color.argb(179, 24, 24, 27))
    }
    pausedChip.setPadding(dp(10f), dp(4f), dp(10f), dp(4f))
    controls.addView(pausedChip, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
      Gravity.TOP or Gravity.START).apply {
      leftMargin = dp(12f); topMargin = dp(10f)
    })

    // scrub label
    scrubLabel.setTextColor(Color.WHITE)
    scrubLabel.textSize = 13f
    scrubLabel.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    scrubLabel.setFontFeatureSettings("tnum")
    scrubLabel.background = GradientDrawable().apply {
      cornerRadius = 6 * dp
      setColor(BRAND_500)
    }
    scrubLabel.setPadding(dp(8f), dp(3f), dp(8f), dp(3f))
    scrubLabel.visibility = INVISIBLE
    controls.addView(scrubLabel, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
      Gravity.START or Gravity.BOTTOM))

    // Alpha starts at 0 so the first setShown(true) fades in from transparent; setShown also
    // compares this visibility.
    controls.visibility = INVISIBLE
    controls.alpha = 0f
    addView(controls, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

    // loading overlay
    loading.orientation = LinearLayout.VERTICAL
    loading.gravity = Gravity.CENTER_HORIZONTAL
    spinner.isIndeterminate = true
    spinner.indeterminateTintList = ColorStateList.valueOf(BRAND_400)
    loading.addView(spinner, LinearLayout.LayoutParams(dp(40f), dp(40f)))
    loadingText.setTextColor(Color.WHITE)
    loadingText.textSize = 13f
    loadingText.setShadowLayer(4 * dp, 0f, 0f, Color.BLACK)
    loading.addView(loadingText,
      LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
      topMargin = dp(8f)
    })
    loading.visibility = GONE
    addView(loading, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))

    // contextual action pill (skip / auto-continue + cancel),
    // bottom-right above the controls
    actionRow.orientation = LinearLayout.HORIZONTAL
    actionRow.gravity = Gravity.CENTER_VERTICAL
    pill(actionBtn, BRAND_500)
    pill(cancelBtn, Color.argb(179, 24, 24, 27))
    actionRow.addView(cancelBtn, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(40f)).apply {
      marginEnd = dp(8f)
    })
    actionRow.addView(actionBtn, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(40f)))
    actionRow.visibility = GONE
    addView(actionRow, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
      Gravity.END or Gravity.BOTTOM).apply {
      // The 52 dp bottom margin lifts the pill clear of the 44 dp bottom bar.
      rightMargin = dp(12f); bottomMargin = dp(52f)
    })

    // info chip, top-right
    infoChip.setTextColor(Color.WHITE)
    infoChip.textSize = 12f
    infoChip.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    infoChip.background = GradientDrawable().apply {
      cornerRadius = 999f
      setColor(Color.argb(179, 24, 24, 27))
    }
    infoChip.setPadding(dp(10f), dp(4f), dp(10f), dp(4f))
    infoChip.visibility = GONE
    addView(infoChip, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
      Gravity.END or Gravity.TOP).apply {
      rightMargin = dp(12f); topMargin = dp(10f)
    })

    // notice toast
    noticeRow.orientation = LinearLayout.VERTICAL
    noticeRow.gravity = Gravity.CENTER_HORIZONTAL
    noticeRow.background = GradientDrawable().apply {
      cornerRadius = 14 * dp
      setColor(Color.argb(217, 24, 24, 27))
    }
    noticeRow.setPadding(dp(14f), dp(8f), dp(14f), dp(8f))
    noticeText.setTextColor(Color.WHITE)
    noticeText.textSize = 13f
    noticeText.gravity = Gravity.CENTER
    noticeRow.addView(noticeText,
      LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    pill(noticeAction, BRAND_500)
    noticeAction.textSize = 13f
    noticeAction.setOnClickListener {
      touched()
      // The callback is read before hideNotice, because hideNotice clears noticeOnAction.
      val cb = noticeOnAction
      hideNotice()
      cb?.invoke()
    }
    noticeRow.addView(noticeAction,
      LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(40f)).apply { topMargin = dp(6f) })
    noticeRow.visibility = GONE
    addView(noticeRow, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
      Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
      topMargin = dp(10f); leftMargin = dp(12f); rightMargin = dp(12f)
    })

    // ---- wiring
    playPause.setOnClickListener {
      touched(); togglePause("button")
    }
    back10.setOnClickListener { touched(); seekBy(-10.0, "button") }
    fwd10.setOnClickListener { touched(); seekBy(10.0, "button") }
    fullBtn.setOnClickListener {
      touched(); host.setFullscreen(!host.isFullscreen())
    }
    pipBtn.setOnClickListener { touched(); host.enterPip() }
    tracksBtn.setOnClickListener { touched(); host.openTracks() }
    nextBtn.setOnClickListener {
      touched()
      hideAutoNext()
      host.nextEpisode()
    }
    actionBtn.setOnClickListener {
      touched()
      // While a countdown runs, the tap skips straight to the next episode; otherwise it runs the
      // current skip action.
      if (autoNextLeft >= 0) { hideAutoNext(); host.nextEpisode() }
      else host.skipAction()
    }
    cancelBtn.setOnClickListener {
      touched()
      hideAutoNext()
      host.cancelAutoNext()
    }
    // While scrubbing is true, refresh stops overwriting position. Only onScrubEnd with commit
    // issues a seek, so an aborted drag seeks nowhere.
    seek.listener = object : SeekView.Listener {
      // seek only on release, once, at the target
      override fun onScrubStart() {
        scrubbing = true
        touched()
        showScrubLabel()
      }
      override fun onScrubMove(t: Double) {
        touched()
        showScrubLabel()
      }
      override fun onScrubEnd(t: Double, commit: Boolean) {
        scrubbing = false
        scrubLabel.visibility = INVISIBLE
        touched()
        if (commit) seekTo(t, "scrub")
      }
    }

    applyStrings()
    // At construction width and height are 0, so compact and shortBox come out true until
    // onSizeChanged relays out with the real size.
    relayoutFor(width, height)
  }

  override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
    super.onSizeChanged(w, h, ow, oh)
    // Posted so the layout params are changed after the layout pass that reported the new size.
    post { relayoutFor(w, h) }
  }

  /** Thresholds are in dp of the actual view size. */
  private fun relayoutFor(w: Int, h: Int) {
    val cssW = w / dp
    val cssH = h / dp
    val fs = host.isFullscreen() && cssH >= 300f
    compact = cssW < 300f || cssH < 170f
    shortBox = cssH < 260f
    syncCenter()
    // center button sizes and gaps: larger in fullscreen
    val mainDp = if (fs) 64f else 56f
    val sideDp = if (fs) 52f else 48f
    val gap = if (fs) 40f else 20f
    playPause.layoutParams = LinearLayout.LayoutParams(dp(mainDp), dp(mainDp)).apply {
      marginStart = dp(gap); marginEnd = dp(gap)
    }
    back10.layoutParams = LinearLayout.LayoutParams(dp(sideDp), dp(sideDp))
    fwd10.layoutParams = LinearLayout.LayoutParams(dp(sideDp), dp(sideDp))
    // In a compact box only play/pause stays in the center row; double-tap seeking still works.
    back10.visibility = if (compact) GONE else VISIBLE
    fwd10.visibility = if (compact) GONE else VISIBLE
    tracksBtn.layoutParams = LinearLayout.LayoutParams(dp(44f), dp(44f))
    nextBtn.layoutParams = LinearLayout.LayoutParams(dp(44f), dp(44f))
    pipBtn.layoutParams = LinearLayout.LayoutParams(dp(44f), dp(44f))
    fullBtn.layoutParams = LinearLayout.LayoutParams(dp(44f), dp(44f)).apply {
      marginEnd = dp(if (fs) 8f else 2f)
    }
    // wider insets in fullscreen
    (bottomBar.layoutParams as LayoutParams).bottomMargin = dp(if (fs) 12f else 0f)
    bottomBar.setPadding(dp(if (fs) 12f else 0f), 0, 0, 0)
    timeText.textSize = if (fs) 14f else 12f
    requestLayout()
  }

  /**
   * Styles a TextView as a rounded, clickable pill. The 999 corner radius rounds the ends fully at
   * any height, and minWidth keeps a 44 dp touch target.
   */
  private fun pill(b: TextView, color: Int) {
    b.setTextColor(Color.WHITE)
    b.textSize = 14f
    b.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    b.gravity = Gravity.CENTER
    b.minWidth = dp(44f)
    b.setPadding(dp(14f), 0, dp(14f), 0)
    b.background = GradientDrawable().apply {
      cornerRadius = 999f
      setColor(color)
    }
    b.isClickable = true
  }

  /** Resets all playback state when playback starts or stops. */
  fun onPlaybackActive(on: Boolean) {
    active = on
    started = false
    paused = false
    buffering = true
    eof = false
    position = 0.0; duration = 0.0; bufStart = 0.0; bufEnd = 0.0
    pendingSeek = -1.0; seekingSince = 0L; scrubbing = false; pinned = false
    skipState = JSONObject()
    autoNextLeft = -1
    main.removeCallbacks(countdown)
    main.removeCallbacks(hideInfo)
    infoChip.visibility = GONE
    if (!on) hideNotice()  // drop stale notices once playback ends
    updateAction()
    setShown(false, animate = false)
    main.removeCallbacks(tick)
    if (on) main.post(tick)
    refresh()
  }

  /** Player events that matter to the controls layer. */
  fun onPlayerEvent(type: String, ev: JSONObject) {
    when (type) {
      "skip" -> { skipState = ev; updateAction() }
      "autoNext" -> {
        if (ev.has("seconds")) {
          // "seconds" is known to be present, so the default of 5 applies only when optInt cannot
          // read its value as a number.
          autoNextLeft = ev.optInt("seconds", 5)
          Log.i(TAG, "controls: auto-continue in $autoNextLeft s")
          main.removeCallbacks(countdown)
          // The pill shows the full count at once; the first decrement comes a second later.
          main.postDelayed(countdown, 1000)
          updateAction()
        } else hideAutoNext()
      }
      "tracks" -> tracksBtn.visibility = if (host.hasTrackChoice()) VISIBLE else GONE
      "firstframe" -> {
        started = true
        refresh()
        // resume toast; a start from 0 stays silent
        val from = ev.optDouble("resumedFrom", -1.0)
        if (from > 0.0) {
          // The event's own template wins over the host string. {time} is formatted against the
          // event's duration, e.g. resumedFrom 3725 becomes "1:02:05".
          val tpl = ev.optString("resumedText").ifEmpty {
            host.strings().getString(R.string.player_resumed_at)
          }
          showInfo(tpl.replace("{time}", fmt(from, ev.optDouble("duration", 0.0))), 4000L)
        }
      }
      "episode" -> {
        // started turns true again on the next "firstframe" event, or as soon as refresh sees the
        // host report started.
        started = false; eof = false; pendingSeek = -1.0
        skipState = JSONObject()
        hideAutoNext()
        refresh()
      }
      "restart", "pause", "buffering" -> refresh()
    }
  }

  /** Shows [text] in the info chip for [ms] milliseconds. */
  private fun showInfo(text: String, ms: Long) {
    // A newer call replaces the text and restarts the hide timer.
    infoChip.text = text
    infoChip.visibility = VISIBLE
    Log.i(TAG, "controls: info \"$text\"")
    main.removeCallbacks(hideInfo)
    main.postDelayed(hideInfo, ms)
  }

  /** Stops the auto-continue countdown and updates the pill. */
  private fun hideAutoNext() {
    // Returns early when no countdown is running, so the pill is left untouched.
    if (autoNextLeft < 0) return
    autoNextLeft = -1
    main.removeCallbacks(countdown)
    updateAction()
  }

  /** The contextual pill: a running auto-continue countdown wins, otherwise
   *  the current skip or undo-skip action. */
  private fun updateAction() {
    // A countdown needs only active playback, so it can show before the first frame. The skip pill
    // also needs started and a non-empty action; optString returns "" for a missing key. An undo
    // pill reads "<cue> · <undo label>".
    val resources = host.strings()
    if (active && autoNextLeft >= 0) {
      actionBtn.text = resources.getString(R.string.player_next_in, autoNextLeft)
      cancelBtn.text = resources.getString(R.string.player_cancel)
      cancelBtn.visibility = VISIBLE
      actionRow.visibility = VISIBLE
      syncCenter()
      return
    }
    cancelBtn.visibility = GONE
    val action = skipState.optString("action")
    if (active && started && action.isNotEmpty()) {
      val segment = skipState.optString("segment")
      actionBtn.text = if (action == "undo") {
        val cue = skipState.optString("text").ifEmpty {
          when (segment) {
            "op" -> resources.getString(R.string.player_skipped_op)
            "ed" -> resources.getString(R.string.player_skipped_ed)
            else -> resources.getString(R.string.player_skipped_recap)
          }
        }
        "$cue · " + skipState.optString("undoText")
          .ifEmpty { resources.getString(R.string.player_undo_skip) }
      } else {
        skipState.optString("text").ifEmpty {
          when (segment) {
            "op" -> resources.getString(R.string.player_skip_op)
            "ed" -> resources.getString(R.string.player_skip_ed)
            else -> resources.getString(R.string.player_skip_recap)
          }
        }
      }
      // Logs only the transition to visible, not every refresh of the text.
      if (actionRow.visibility != VISIBLE)
        Log.i(TAG, "controls: skip button shown (${actionBtn.text})")
      actionRow.visibility = VISIBLE
      syncCenter()
      return
    }
    actionRow.visibility = GONE
    syncCenter()
  }

  /** In a short box the center row gives way to the action pill. */
  private fun syncCenter() {
    // INVISIBLE rather than GONE keeps the row's space, so nothing else moves when the pill
    // appears.
    centerRow.visibility = if (actionRow.visibility == VISIBLE && shortBox) INVISIBLE else VISIBLE
  }

  // ---- overlay notices ----------
  /** Shows a notice; it hides itself after [autoHideMs] when that is > 0. */
  fun showNotice(key: String, text: String, actionText: String? = null,
                 autoHideMs: Long = 0, onAction: (() -> Unit)? = null) {
    noticeKey = key
    noticeText.text = text
    noticeAction.text = actionText ?: ""
    noticeAction.visibility = if (actionText != null) VISIBLE else GONE
    noticeOnAction = onAction
    noticeRow.visibility = VISIBLE
    main.removeCallbacks(hideNoticeLater)
    if (autoHideMs > 0) main.postDelayed(hideNoticeLater, autoHideMs)
    Log.i(TAG,
      "controls: notice $key \"$text\"" + (if (actionText != null) " [$actionText]" else ""))
  }

  fun hideNotice(key: String? = null) {
    // With a key, only the matching notice is hidden, so an older owner cannot dismiss a newer
    // notice shown under another key.
    if (noticeRow.visibility == VISIBLE && (key == null || key == noticeKey)) {
      noticeRow.visibility = GONE
      noticeOnAction = null
      main.removeCallbacks(hideNoticeLater)
      Log.i(TAG, "controls: notice $noticeKey hidden")
      noticeKey = ""
    }
  }

  /** Visible notice key ("" when hidden). */
  fun noticeShown(): String = if (noticeRow.visibility == VISIBLE) noticeKey else ""

  /** Fires the notice action; false when there is none. */
  fun noticeAction(): Boolean {
    // Same flow as tapping the notice action, but it does not call touched().
    val cb = noticeOnAction ?: return false
    hideNotice()
    cb.invoke()
    return true
  }

  /** Hides the overlay in picture-in-picture. */
  fun setPip(on: Boolean) {
    // The controls are dropped without animation, so no fade runs under picture-in-picture.
    visibility = if (on) INVISIBLE else VISIBLE
    if (on) setShown(false, animate = false)
  }

  /** Updates the fullscreen button for the new state. */
  fun onFullscreenChanged(on: Boolean) {
    fullBtn.icon = if (on) Icon.EXIT_FULLSCREEN else Icon.FULLSCREEN
    applyStrings()
  }

  /** (Re)applies the host's labels and texts. */
  fun applyStrings() {
    // Also called from updateAction's callers' path via onFullscreenChanged; it ends by rebuilding
    // the action pill with the current strings.
    val res = host.strings()
    playPause.contentDescription = res.getString(
      if (paused) R.string.player_play else R.string.player_pause)
    back10.contentDescription = res.getString(R.string.player_back10)
    fwd10.contentDescription = res.getString(R.string.player_fwd10)
    fullBtn.contentDescription = res.getString(
      if (host.isFullscreen()) R.string.player_exit_fullscreen
      else R.string.player_fullscreen)
    tracksBtn.contentDescription = res.getString(R.string.player_tracks)
    nextBtn.contentDescription = res.getString(R.string.player_next)
    pipBtn.contentDescription = res.getString(R.string.player_pip)
    pausedChip.text = res.getString(R.string.player_paused)
    loadingText.text = res.getString(if (started) R.string.player_buffering
                                     else R.string.player_loading)
    ripple.strings = res
    updateAction()
  }

  // =======================================================================
  // Gestures: tap toggles the controls, double tap seeks; right after a
  // double tap, single taps on the same half keep seeking.
  // =======================================================================
  private val gestures = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
    private var seekModeUntil = 0L
    private var seekSide = 0

    override fun onDown(e: MotionEvent) = true
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
      // -1 for the left half, 1 for the right; a tap exactly at the midpoint counts as right.
      val side = if (e.x < width / 2f) -1 else 1
      // in seek mode a tap on the same half seeks again
      if (SystemClock.uptimeMillis() < seekModeUntil && side == seekSide) {
        seekModeUntil = SystemClock.uptimeMillis() + SEEK_MODE_MS
        doubleTapSeek(side, "tap")
        return true
      }
      // no controls before the first frame
      if (!host.isStarted()) {
        Log.i(TAG, "video: tap ignored (no first frame yet)")
        return true
      }
      toggleControls("tap")
      return true
    }
    override fun onDoubleTap(e: MotionEvent): Boolean {
      val side = if (e.x < width / 2f) -1 else 1
      seekSide = side
      seekModeUntil = SystemClock.uptimeMillis() + SEEK_MODE_MS
      doubleTapSeek(side, "double tap")
      return true
    }
  })

  /**
   * Always consumes the touch sequence, so the detector sees every event. Child buttons still get
   * their own taps first through normal dispatch.
   */
  override fun onTouchEvent(e: MotionEvent): Boolean {
    gestures.onTouchEvent(e)
    return true
  }

  // =======================================================================
  // Controller API
  // =======================================================================

  fun toggleControls(why: String) {
    // ignored before the first frame
    if (!host.isStarted()) {
      Log.i(TAG, "controls: $why ignored (no first frame yet)")
      return
    }
    // touched() follows setShown so the fresh show starts a full AUTO_HIDE_MS idle period.
    setShown(!shown)
    touched()
    Log.i(TAG, "controls: ${if (shown) "shown" else "hidden"} ($why)")
  }

  /** [pin] keeps the controls from auto-hiding. */
  fun showControls(pin: Boolean) {
    if (!host.isStarted()) return
    // Pinned controls stay up until hideControls, even during idle playback.
    pinned = pin
    setShown(true)
    touched()
  }

  fun hideControls() {
    // Clearing the pin lets the next show auto-hide again.
    pinned = false
    setShown(false)
  }

  fun togglePause(why: String) {
    if (!host.isStarted()) return
    touched()
    // At the end while paused, play restarts from 0. Local paused is left alone; the next snapshot
    // after the 800 ms override window corrects it.
    if (eof && paused) {  // replay from the start without flipping pause first
      seekTo(0.0, "replay")
      host.setPaused(false)
      return
    }
    val wantPause = !paused
    Log.i(TAG, "controls: ${if (wantPause) "pause" else "play"} ($why)")
    paused = wantPause
    // For 800 ms refresh keeps this optimistic value, so the icon does not flicker back before the
    // player reports the new state.
    pauseOverrideUntil = SystemClock.uptimeMillis() + 800
    host.setPaused(wantPause)
    refresh()
  }

  /** Sets the pause state, toggling only on a change. */
  fun setPaused(p: Boolean, why: String) {
    if (!host.isStarted()) return
    if (p != paused) togglePause(why)
  }

  /** Seeks relative to the pending seek target, else the live position. */
  fun seekBy(delta: Double, why: String) {
    if (!host.isStarted()) return
    // Base priority is the pending target, then a fresh native position, then the cached one. With
    // 130 pending, +10 goes to 140.
    val base = if (pendingSeek >= 0) pendingSeek
               else if (NativePlayer.loaded) NativePlayer.nativeSnapshot()!![0] else position
    seekTo(base + delta, why)
  }

  /** Seeks to [t], clamped to 0..duration-1 when the duration is known. */
  fun seekTo(t: Double, why: String) {
    if (!host.isStarted()) return
    // With duration 600 the range is 0..599, so t = 605 becomes 599. A duration of 1 or less is
    // treated as unknown and only the lower clamp applies.
    val clamped = if (duration > 1) t.coerceIn(0.0, (duration - 1).coerceAtLeast(0.0))
                  else t.coerceAtLeast(0.0)
    pendingSeek = clamped
    seekIssuedAt = SystemClock.uptimeMillis()
    // The position is set before the host confirms, so the time text jumps at once; pendingSeek
    // shields it from polling until onSeekDone.
    position = clamped
    host.seekTo(clamped, why)
    refresh()
  }

  /** Seeks 10 s toward [side] (-1 left, 1 right) and plays the ripple. */
  fun doubleTapSeek(side: Int, why: String, holdMs: Long = 0) {
    if (!host.isStarted()) {
      Log.i(TAG, "video: double tap ignored (no first frame yet)")
      return
    }
    // The value ripple.trigger returns goes only into the reason string; each call still seeks
    // exactly 10 s.
    seekBy(10.0 * side, "$why ${if (side < 0) "left" else "right"} " +
      "(${if (side < 0) "-" else "+"}${ripple.trigger(side, holdMs)} s)")
  }

  /** Debug hook: shows the scrub label at [t], then seeks there after 2.5 s. */
  fun debugScrub(t: Double) {
    if (!host.isStarted()) return
    // Passing the current pinned flag shows the controls without changing whether they auto-hide.
    showControls(pinned)
    refresh()  // populate duration before the preview updates the mark + label
    // Holds polling off position and keeps auto-hide from firing for the 2.5 s preview.
    scrubbing = true
    seek.preview = t
    seek.invalidate()
    showScrubLabel()
    main.postDelayed({
      scrubbing = false
      seek.preview = -1.0
      scrubLabel.visibility = INVISIBLE
      seekTo(t, "debug scrub")
    }, 2500)
  }

  private val tick = object : Runnable {
    override fun run() {
      // Stops itself once playback is inactive; onPlaybackActive(true) restarts it.
      if (!active) return
      refresh()
      // Faster while shown so the time text and seek bar move smoothly.
      main.postDelayed(this, if (shown) 250 else 500)
    }
  }

  /** Called when a seek has landed at [landed]. */
  fun onSeekDone(landed: Double) {
    // Releasing the pending target lets the next refresh take positions from the snapshot again.
    pendingSeek = -1.0
    position = landed
    refresh()
  }

  /** Compact state snapshot for debugging. */
  fun stateText(): String =
    "shown=$shown pinned=$pinned started=$started paused=$paused buffering=$buffering " +
      "pos=%.2f dur=%.1f buf=%.1f..%.1f compact=$compact size=${width}x$height"
        .format(position, duration, bufStart, bufEnd)

  fun controlsShown(): Boolean = shown

  private fun refresh() {
    // Snapshot slots as read here: 0 position, 1 duration (positive values only), 2 and 3 the
    // buffered range, 4 paused, 5 a flag that forces the spinner, 6 seeking, 7 end of file.
    if (active && NativePlayer.loaded) {
      val s = NativePlayer.nativeSnapshot()!!
      // started follows the host once the first frame is out
      if (host.isStarted() && !started) started = true
      val now = SystemClock.uptimeMillis()
      // If onSeekDone never arrives, polling resumes after 15 s.
      if (pendingSeek >= 0 && now - seekIssuedAt > 15_000) pendingSeek = -1.0 // safety release
      // Scrubbing also freezes position, so the thumb is not pulled away mid-drag.
      if (pendingSeek < 0 && !scrubbing) {
        position = s[0]
      }
      if (s[1] > 0) duration = s[1]
      bufStart = s[2]; bufEnd = s[3]
      // keep the optimistic pause state for 800 ms after a toggle
      if (now > pauseOverrideUntil) paused = s[4] != 0.0
      // a seek flag that stays up for over 400 ms counts as buffering
      if (s[6] == 0.0) {
        seekingSince = 0L
      } else if (seekingSince == 0L) {
        seekingSince = now
      }
      eof = s[7] != 0.0
      val hangingSeek = seekingSince > 0L && now - seekingSince > 400
      // spinner before the first frame and while s[5] is set; otherwise only
      // for a hanging seek
      buffering = if (started && s[5] == 0.0) hangingSeek else true
    }

    loading.visibility = if (active && buffering) VISIBLE else GONE
    if (loading.visibility == VISIBLE) {
      val want = host.strings().getString(
        if (started) R.string.player_buffering else R.string.player_loading)
      // Compared first, so the text is not reset on every tick.
      if (loadingText.text != want) loadingText.text = want
    }
    val icon = if (paused) Icon.PLAY else Icon.PAUSE
    if (playPause.icon != icon) {
      playPause.icon = icon
      playPause.contentDescription = host.strings().getString(
        if (paused) R.string.player_play else R.string.player_pause)
    }
    // hide play/pause while buffering unless paused
    playPause.visibility = if (buffering && !paused) INVISIBLE else VISIBLE
    pausedChip.visibility = if (paused && started) VISIBLE else GONE
    // Paused after the first frame forces the controls up, and the auto-hide test below skips
    // paused playback, so they stay up while paused.
    if (paused && started && !shown) setShown(true)

    // Time text and seek bar are updated only while visible, which saves work on the slower hidden
    // tick.
    if (shown) {
      val text = "${fmt(position, duration)} / ${fmt(duration, duration)}"
      if (timeText.text.toString() != text) timeText.text = text
      seek.set(position, duration, bufStart, bufEnd)
      val idle = SystemClock.uptimeMillis() - lastInteraction
      if (!pinned && !paused && !buffering && !scrubbing && idle > AUTO_HIDE_MS) {
        setShown(false)
      }
    }
  }

  private fun touched() {
    lastInteraction = SystemClock.uptimeMillis()
  }

  private fun setShown(on: Boolean, animate: Boolean = true) {
    // Proceeds while the flag and the view disagree. For example, a hide during a fade-out
    // restarts the fade, and a show during a fade-out cancels it.
    if (on == shown && controls.visibility == (if (on) VISIBLE else INVISIBLE)) return
    shown = on
    controls.animate().cancel()
    if (on) {
      // buttons the host can't serve stay hidden
      tracksBtn.visibility = if (host.hasTrackChoice()) VISIBLE else GONE
      pipBtn.visibility = if (host.pipAvailable()) VISIBLE else GONE
      controls.visibility = VISIBLE
      if (animate) controls.animate().alpha(1f).setDuration(150).start()
      else controls.alpha = 1f
      main.removeCallbacks(tick)
      // Reposts the tick so the faster 250 ms cadence starts at once.
      if (active) main.post(tick)
    } else {
      scrubLabel.visibility = INVISIBLE
      if (animate) controls.animate().alpha(0f).setDuration(200).withEndAction {
        // Checks shown again because a show may have started before the fade ended.
        if (!shown) controls.visibility = INVISIBLE
      }.start()
      else {
        controls.alpha = 0f
        controls.visibility = INVISIBLE
      }
    }
  }

  /** Positions the scrub label over the seek thumb. */
  private fun showScrubLabel() {
    // The test !(t >= 0) returns for both a negative value and NaN.
    val t = seek.preview
    if (!(t >= 0)) return
    scrubLabel.text = fmt(t, duration)
    scrubLabel.visibility = VISIBLE
    // An unspecified measure gives a measured width before layout, so the label can be centered on
    // the thumb at once.
    scrubLabel.measure(0, 0)
    val x = bottomBar.left + seek.left + seek.thumbX() -
            scrubLabel.measuredWidth / 2f
    val maxX = (width - scrubLabel.measuredWidth - dp(4f)).toFloat()
    // x centers the label on the thumb and is clamped to stay 4 dp inside both edges. The label
    // sits at the bottom-left, so translationY lifts it just above the bottom bar.
    scrubLabel.translationX = x.coerceIn(dp(4f).toFloat(), maxX)
    scrubLabel.translationY = -(bottomBar.height + dp(2f)).toFloat()
  }
}
