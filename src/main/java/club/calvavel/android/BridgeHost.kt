/*
 * Bridges a web page and a native player. It accepts `{method, args}` envelopes only from
 * main-frame https origins on the allowed hosts. It answers network-policy and external-link
 * requests itself and forwards everything else to `NativePlayer`. Messages from the player are
 * decoded and handled on the main looper: frames addressed to the page are relayed, and the rest
 * update the episode, playback and size state and reach `Ui`. Every outgoing post uses the reply
 * proxy saved from the last accepted page message, so nothing reaches the page until the page has
 * spoken first. The page's video rect is stored, then scaled to device pixels and pushed to `Ui`
 * only while playback is active.
 */
package club.calvavel.android

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

/**
 * Native end of the page bridge. The page posts `{method, args}` envelopes; replies, player events
 * and config changes go back through the same reply proxy.
 */
class BridgeHost(
    private val ui: Ui,
    private val allowedHosts: List<String>,
    private val tuning: Tuning = Tuning()
) : WebViewCompat.WebMessageListener, NativePlayer.Listener {

  /**
   * Callbacks into the hosting screen; `networkState` returns a network label and whether
   * transfers are allowed, and this class relies on the labels "none" and "metered".
   */
  interface Ui {
    fun setVideoRect(x: Int, y: Int, w: Int, h: Int, visible: Boolean, why: String)
    fun playbackActive(active: Boolean)
    fun playerEvent(type: String, ev: JSONObject)
    fun networkState(): Pair<String, Boolean>
    fun networkPolicy(): JSONObject
    fun setAllowMobileData(allow: Boolean)
    fun openExternal(url: String)
  }

  /** Performance tuning switches, both default-on. */
  data class Tuning(
      val fastDecode: Boolean = true,
      /** Paint suppression: the page's lite tweaks are switched on while playing. */
      val litePlayback: Boolean = true,
  )

  /**
   * True from the player's active signal onward, even before the first frame; `isStarted` also
   * needs that frame.
   */
  fun isPlaying(): Boolean = active

  private val main = Handler(Looper.getMainLooper())
  /**
   * Both are overwritten by each accepted page message; while `proxy` is null, every post is
   * dropped silently.
   */
  private var origin: String = ""
  private var proxy: JavaScriptReplyProxy? = null

  private var active = false
  private var animeId = 0L
  var episodeNumber = 0
    private set
  var title = ""
    private set
  private var started = false
  private var paused = false
  var tracks: JSONObject? = null
    private set
  private var covered = false
  private var liteOn = false
  var videoWidth = 0
    private set
  var videoHeight = 0
    private set
  private var lastRect: JSONObject? = null
  /**
   * At most one waiter lives here, because `postWithAck` clears the map before adding; ids start
   * at 1 because of the pre-increment.
   */
  private val ackWaiters = HashMap<Int, () -> Unit>()
  private var ackSeq = 0

  // Software-decode detection: when decoding runs on the CPU (hwdec == "no"), a sustained high
  // drop rate is reported to the page once per episode.
  private var slowSent = false
  /**
   * -1 means no measuring window is anchored yet; `slowSince` holds the anchor's elapsedRealtime
   * in milliseconds.
   */
  private var slowBase = -1L
  private var slowSince = 0L
  /**
   * The last firstframe message, read later for codec and quality in the slow-decode report.
   */
  private var source = JSONObject()

  val isStarted: Boolean
    get() = active && started
  val isCovered: Boolean
    get() = covered

  override fun onPostMessage(view: WebView, message: WebMessageCompat,
      sourceOrigin: Uri, isMainFrame: Boolean, replyProxy: JavaScriptReplyProxy) {
    // Refused messages leave `proxy` and `origin` untouched, so a rejected frame cannot redirect
    // replies.
    if (!isMainFrame || !originAllowed(sourceOrigin)) {
      Log.w(TAG, "refused message from $sourceOrigin (mainFrame=$isMainFrame)")
      return
    }
    proxy = replyProxy
    origin = sourceOrigin.toString()
    // Null data or non-JSON is dropped without any reply, since no request id is known yet.
    val envelope = try { JSONObject(message.data ?: return) }
                   catch (e: Exception) { return }
    val method = envelope.optString("method")
    val args = envelope.optJSONArray("args") ?: JSONArray()
    // By convention the last argument is the request id, of any JSON type; with no arguments,
    // replies are skipped.
    val reqId: Any? = if (args.length() > 0) args.opt(args.length() - 1) else null

    // Frequent geometry calls stay quiet so exceptional method names remain visible in logcat.
    if (method != "setVideoRect") Log.i(TAG, "page -> $method ${args.toString().take(300)}")

    // Branches are tried in order, so the policy, link, ack and rect methods work even when the
    // native library is absent, while "play" without the library falls to "unavailable".
    when {
      method == "getNetworkPolicy" -> reply(reqId, ui.networkPolicy().put("ok", true))
      method == "setNetworkPolicy" -> {
        val requested = args.optJSONObject(0)
        // Only a JSON boolean is accepted; the string "true" gets bad-arguments.
        if (requested == null || requested.opt("allowMobileData") !is Boolean) {
          reply(reqId, JSONObject().put("ok", false).put("reason", "bad-arguments"))
        } else {
          ui.setAllowMobileData(requested.getBoolean("allowMobileData"))
          reply(reqId, ui.networkPolicy().put("ok", true))
        }
      }
      method == "openExternal" -> {
        val target = args.optString(0)
        // A link passes only with the same https-and-host rule as page origins; parse errors count
        // as refusal.
        val allowed = urlAllowed(target)
        if (allowed) ui.openExternal(target)
        reply(reqId, JSONObject().put("ok", allowed).apply {
          if (!allowed) put("reason", "url-not-allowed")
        })
      }
      // A missing argument becomes 0, which never matches a waiter, so stale or malformed acks are
      // ignored.
      method == "configApplied" -> ackWaiters.remove(args.optInt(0))?.invoke()
      // A missing rect becomes an empty object, which `applyRect` treats as zero size and hides.
      method == "setVideoRect" -> setVideoRect(args.optJSONObject(0) ?: JSONObject())
      // Playback is refused up front when the network policy forbids transfers.
      method == "play" && NativePlayer.loaded -> {
        val (network, allowed) = ui.networkState()
        if (!allowed) {
          Log.i(TAG, "play refused: network $network")
          reply(reqId, JSONObject().put("ok", false).put("reason",
              if (network == "none") "offline" else "metered-network")
              .put("network", network))
          return
        }
        // Start time for the first-frame latency logged in `handle`.
        playCalledAt = SystemClock.elapsedRealtime()
        NativePlayer.nativePageCall(method, args.toString(), origin)
      }
      // Anything else goes to the native player when its library is loaded.
      NativePlayer.loaded -> NativePlayer.nativePageCall(method, args.toString(), origin)
      else -> reply(reqId, JSONObject().put("ok", false).put("reason", "unavailable"))
    }
  }

  private fun originAllowed(o: Uri): Boolean {
    if (o.scheme != "https") return false
    // An entry "host.tld" matches "host.tld" and "cdn.host.tld" but not "xhost.tld", because of
    // the leading dot.
    return allowedHosts.any { o.host == it || o.host?.endsWith(".$it") == true }
  }

  private fun reply(reqId: Any?, result: JSONObject) {
    if (reqId == null) return
    // The page receives `{signal: "reply", args: [reqId, result]}`.
    post(JSONObject().put("signal", "reply").put("args", JSONArray().put(reqId).put(result)))
  }

  private fun postNow(text: String) {
    // Runs on the calling thread; callers off the main looper go through `post` instead.
    val p = proxy ?: return
    try { p.postMessage(text) } catch (e: Exception) { Log.w(TAG, "postMessage: $e") }
  }

  private fun post(o: JSONObject) = main.post { postNow(o.toString()) }

  private fun event(ev: JSONObject) {
    val t = ev.optString("type")
    Log.i(TAG, "page <- $t ${ev.toString().take(300)}")
    post(JSONObject().put("signal", "playerEvent").put("args", JSONArray().put(ev)))
  }

  private var playCalledAt = 0L

  fun networkChanged() {
    val (network, allowed) = ui.networkState()
    val policy = ui.networkPolicy()
    // The native player learns whether the network is metered from the "metered" label, while the
    // page gets the label itself plus the policy flags.
    NativePlayer.control("network", JSONObject()
        .put("allowed", allowed)
        .put("metered", network == "metered")
        .put("constrained", policy.optBoolean("constrained")))
    event(JSONObject().put("type", "network").put("network", network).put("transferAllowed", allowed)
        .put("allowMobileData", policy.optBoolean("allowMobileData"))
        .put("mobileDataThisSession", policy.optBoolean("mobileDataThisSession"))
        .put("constrained", policy.optBoolean("constrained")))
  }

  /** Messages from the native player; parsed here and handled on the main thread. */
  override fun onNativeMessage(json: ByteArray) {
    // Bytes that are not valid JSON are dropped; handling is deferred to the main looper, where
    // the page-side state is also changed.
    val m = try { JSONObject(String(json, Charsets.UTF_8)) }
            catch (e: Exception) { return }
    main.post { handle(m) }
  }

  private fun handle(m: JSONObject) {
    // Frames addressed to the page (`to: page`) are forwarded verbatim.
    if (m.optString("to") == "page") {
      // The routing key is stripped so the page sees a plain signal frame; `postNow` is used
      // because this already runs on the main thread.
      m.remove("to")
      if (m.optString("signal") == "playerEvent") {
        val ev = m.optJSONArray("args")?.optJSONObject(0)
        // The page keeps receiving the frame; `onPageEvent` only observes it to update `tracks`
        // and notify `Ui`.
        if (ev != null) onPageEvent(ev)
      }
      postNow(m.toString())
      return
    }
    val t = m.optString("type")
    if (t != "status") Log.i(TAG, "core: $t ${m.toString().take(300)}")
    when (t) {
      "episode" -> {
        animeId = m.optLong("animeId"); episodeNumber = m.optInt("episode")
        // A new episode must show its own first frame and restart slow-decode measuring.
        started = false; slowReset()
        // An empty title keeps the previous one.
        m.optString("title").takeIf { it.isNotEmpty() }?.let { title = it }
        // If no play request is pending, latency is measured from the episode switch.
        if (playCalledAt == 0L) playCalledAt = SystemClock.elapsedRealtime()
      }
      "active" -> setActive(m.optBoolean("on"), m)
      "status" -> {
        Log.i(TAG, "status: $m")
        onStatus(m)
      }
      "firstframe" -> {
        started = true; source = m
        // Dimensions change only when both are positive, so a frame without size keeps the old
        // values.
        if (m.optInt("width") > 0 && m.optInt("height") > 0) {
          videoWidth = m.optInt("width"); videoHeight = m.optInt("height")
        }
        Log.i(TAG, "player: FIRST FRAME after %.1f s (core: %.1f s, fromPrefetch=%s, episode %d): %s".format(
            if (playCalledAt > 0) (SystemClock.elapsedRealtime() - playCalledAt) / 1000.0 else -1.0,
            m.optDouble("seconds"), m.optBoolean("fromPrefetch"), m.optInt("episode"), m))
        playCalledAt = 0L
      }
      "pause" -> paused = m.optBoolean("paused")
    }
    // While inactive, only the "active" message itself reaches `Ui`, so the closing transition is
    // still delivered.
    if (active || t == "active") ui.playerEvent(t, m)
  }

  private fun onPageEvent(ev: JSONObject) {
    val t = ev.optString("type")
    // Progress ticks stay out of the log.
    if (t != "progress" || ev.optString("reason") != "tick") Log.i(TAG, "page <- $t ${ev.toString().take(300)}")
    when (t) {
      "tracks" -> {
        tracks = ev
        ui.playerEvent("tracks", ev)
      }
      "closed" -> ui.playerEvent("closed", ev)
      "started" -> ui.playerEvent("started", ev)
    }
  }

  // ---- transport controls ---------------------------------------------------

  val isPaused: Boolean
    get() = paused

  /**
   * Seeking and pausing need a first frame; the other controls only need an active player.
   */
  fun seekTo(seconds: Double) { if (isStarted) NativePlayer.control("seek", JSONObject().put("to", seconds)) }

  fun setPaused(p: Boolean) {
    if (!isStarted) return
    paused = p
    NativePlayer.control("pause", JSONObject().put("paused", p))
  }

  fun selectDub(label: String) { if (active) NativePlayer.control("dub", JSONObject().put("label", label)) }
  fun selectSubtitle(id: Int) { if (active) NativePlayer.control("sid", JSONObject().put("id", id)) }
  fun nextEpisode() { if (active) NativePlayer.control("next") }
  fun skipAction() { if (active) NativePlayer.control("skip") }
  fun cancelAutoNext() { if (active) NativePlayer.control("cancelAutoNext") }

  // ---- rect and visibility ------------------------------------------------

  private fun setActive(on: Boolean, m: JSONObject) {
    // Repeats are ignored, so `Ui` and the lite tweaks change only on real transitions.
    if (on == active) return
    active = on
    if (on) {
      animeId = m.optLong("animeId"); episodeNumber = m.optInt("episode"); title = m.optString("title")
      videoWidth = 0; videoHeight = 0; started = false; paused = false; tracks = null; slowReset()
      // Replays the rect the page sent before activation; it is cleared on close, so only rects
      // received since then apply.
      lastRect?.let { applyRect(it) }
    } else {
      started = false; tracks = null; lastRect = null
      // A zero-size, invisible rect hides the video surface.
      ui.setVideoRect(0, 0, 0, 0, false, "stopped (${m.optString("reason")})")
    }
    ui.playbackActive(on)
    setLite(on)
    Log.i(TAG, "player: ${if (on) "active" else "closed (${m.optString("reason")})"} anime $animeId ep $episodeNumber")
  }

  fun stop(reason: String) { NativePlayer.control("close", JSONObject().put("reason", reason)) }

  // ---- paint suppression ----------------------------------------------------

  private fun setLite(on: Boolean) {
    // Does nothing when lite playback is switched off in `Tuning` or the state is unchanged.
    if (!tuning.litePlayback || on == liteOn) return
    liteOn = on
    sendTweaks()
  }

  // All tweaks ship in one configChanged; the lite set is added while playing.
  private fun sendTweaks() {
    // "infinite" is always sent; playing adds the six lite ids to the same object.
    val tweaks = JSONObject().put("infinite", true)
    if (liteOn) {
      for (id in listOf("anim", "backdrop", "filter", "hero", "heropan", "video")) tweaks.put(id, true)
    }
    Log.i(TAG, "page tweaks: $tweaks")
    post(JSONObject().put("signal", "configChanged").put("args", JSONArray().put(JSONObject().put("tweaks", tweaks))))
  }

  // ---- acknowledged posts ---------------------------------------------------

  private fun postWithAck(msg: JSONObject, applied: (() -> Unit)?) {
    // With no proxy no ack can ever arrive, so the callback runs at once; otherwise any older
    // waiter is discarded and only the newest callback can fire.
    if (applied == null) { post(msg); return }
    if (proxy == null) { applied(); post(msg); return }
    ackWaiters.clear()
    ackWaiters[++ackSeq] = applied
    post(msg.put("ack", ackSeq))
  }

  // ---- software-decode detection (see slow fields above) --------------------

  private fun slowReset() { slowSince = 0L; slowBase = -1L; slowSent = false }

  private fun onStatus(st: JSONObject) {
    // Stops once reported; `slowReset` re-arms it per episode or activation.
    if (!active || !started || slowSent) return
    // Hardware decoding or paused status frames are skipped without moving the anchor.
    if (st.optString("hwdec") != "no" || st.optBoolean("pause")) return
    val total = st.optLong("droppedFrames") + st.optLong("decoderDrops")
    val now = SystemClock.elapsedRealtime()
    if (slowBase < 0L) { slowBase = total; slowSince = now; return }
    // Measure over at least 20 seconds.
    if ((now - slowSince) / 1000.0 < 20.0) return
    // Example: anchor at 100 drops, 30 s later 190, so the rate is 90·60/30 = 180 per minute,
    // which is reported; at 150 the rate is 100, and the window re-anchors.
    val rate = (total - slowBase) * 60.0 / ((now - slowSince) / 1000.0)
    if (rate < 120.0) { slowBase = total; slowSince = now; return }   // re-anchor window
    slowSent = true  // report once
    Log.w(TAG, "player: software decoding too slow: %.0f dropped frames / min".format(rate))
    event(JSONObject()
        .put("type", "videoStatus").put("animeId", animeId).put("episode", episodeNumber).put("status", "decoder-slow")
        .put("droppedPerMinute", rate.toInt()).put("hwdec", "no")
        .put("codec", source.optString("codec").ifEmpty { JSONObject.NULL })
        .put("quality", source.optString("quality").ifEmpty { JSONObject.NULL }))
  }

  // ---- cover ----------------------------------------------------------------

  fun setCovered(on: Boolean, applied: (() -> Unit)? = null) {
    // An unchanged state still runs the callback immediately.
    if (on == covered) { applied?.invoke(); return }
    covered = on
    Log.i(TAG, "page cover: $on")
    postWithAck(JSONObject().put("signal", "cover").put("args", JSONArray().put(on)), applied)
  }

  /**
   * Takes the page's video rect in CSS pixels; it is applied in device pixels while playing.
   * A hole covering at least [HOLE_HIDE_SHARE] of the rect hides the player; smaller holes are drawn over.
   */
  private fun setVideoRect(r: JSONObject) {
    lastRect = r
    if (active) applyRect(r)
  }

  private fun applyRect(r: JSONObject) {
    // A missing or non-positive dpr falls back to 1.0.
    val dpr = r.optDouble("dpr", 1.0).takeIf { it > 0.0 } ?: 1.0
    var visible = r.optBoolean("visible", true)
    val rx = r.optDouble("x"); val ry = r.optDouble("y")
    val rw = r.optDouble("width"); val rh = r.optDouble("height")
    var why = if (visible) "" else "page: visible=false"
    val holes = r.optJSONArray("holes")
    if (holes != null && visible && rw > 1 && rh > 1) {
      for (i in 0 until holes.length()) {
        val h = holes.getJSONObject(i)
        val hx = h.optDouble("x"); val hy = h.optDouble("y")
        val hw = h.optDouble("width"); val hh = h.optDouble("height")
        // Overlap is the intersection of the two boxes in CSS pixels; no overlap skips the hole.
        val ox = min(rx + rw, hx + hw) - max(rx, hx)
        val oy = min(ry + rh, hy + hh) - max(ry, hy)
        if (ox <= 0 || oy <= 0) continue
        // Example: a 1000×500 rect with a 200×150 hole inside it gives 30000/500000 = 0.06, which
        // hides the player; a 100×100 hole gives 0.02, which is drawn over.
        val fraction = ox * oy / (rw * rh)
        if (fraction >= HOLE_HIDE_SHARE) {
          visible = false
          why = "hole #$i %.0fx%.0f@%.0f,%.0f covers %.0f%%".format(hw, hh, hx, hy, fraction * 100)
          break
        }
        why = "hole #$i %.0fx%.0f@%.0f,%.0f covers %.1f%% (drawn over)".format(hw, hh, hx, hy, fraction * 100)
      }
    }
    // Applied last, so a rect of 1 pixel or less is hidden whatever the holes said.
    if (rw <= 1 || rh <= 1) { visible = false; why = "empty rect" }
    // Scaling truncates toward zero, so x 10.7 at dpr 2.0 becomes 21.
    ui.setVideoRect((rx * dpr).toInt(), (ry * dpr).toInt(), (rw * dpr).toInt(), (rh * dpr).toInt(), visible, why)
  }

  private fun urlAllowed(url: String): Boolean = try { originAllowed(Uri.parse(url)) } catch (e: Exception) { false }

  companion object {
    const val TAG = "ahd-bridge"
    // Share of the video rect a hole must cover to hide the player.
    const val HOLE_HIDE_SHARE = 0.05
  }
}
