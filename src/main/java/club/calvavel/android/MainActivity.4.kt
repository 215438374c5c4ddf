package club.calvavel.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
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
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity(), NativePlayer.Listener, BridgeHost.Ui, PlayerOverlay.Host,
    TrackSheet.Host, MediaControls.Host, Updater.Host, UpdateBar.Host,
    ForceUpdateView.Host, LicensesView.Host {

    val main = Handler(Looper.getMainLooper())

    private lateinit var root: FrameLayout
    private lateinit var videoBox: FrameLayout
    lateinit var webView: WebView
    private var bridge: BridgeHost? = null

    // Hosts whose pages stay inside the WebView.
    private var hosts: List<String> = emptyList()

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
            .replace("__AHD_VERSION_JSON__", JSONObject.quote("0.1.8"))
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
            ""
    }

    /** Test hook: once the page is up, plays the anime given in the autoplay extras. */
    private fun maybeAutoplay() {
        val intent = testExtras()
        val anime = intent.getIntExtra("autoplayAnime", 0)
        if (anime <= 0 || autoplayDone) return
        val apath = intent.getStringExtra("autoplayPage")
        if (apath != null && !autoplayPageLoaded && apath.startsWith("https://")) {
            autoplayPageLoaded = true
            main.postDelayed({ webView.loadUrl(apath) }, 1500)
            return
        }
        if (apath != null && webView.url?.trimEnd(*charArrayOf()) != apath.trimEnd(*charArrayOf())) return
        autoplayDone = true
        val episode = intent.getIntExtra("autoplayEpisode", 1)
        var extra = ""
        intent.getStringExtra("autoplaySourceId")?.let { extra += ", sourceId: ${JSONObject.quote(it)}" }
        if (intent.hasExtra("autoplayStartAt"))
            extra += ", startAt: ${intent.getIntExtra("autoplayStartAt", 0)}"
        intent.getStringExtra("autoplayLang")?.let { extra += ", lang: ${JSONObject.quote(it)}" }
        intent.getStringExtra("autoplayDub")?.let { extra += JSONObject.quote(it) }
        if (intent.hasExtra("autoplayAutoSkip"))
            extra += ", autoSkip: ${intent.getBooleanExtra("autoplayAutoSkip", false)}"
        val skipStmt = intent.getStringExtra("autoplaySkip")?.let {
            // applied on every 'started' event
            val m = Regex("").find(it) ?: return@let ""
            val (type, s, e) = m.destructured
            "window.addEventListener('animehubdesktop:started', function(e){ var s = " +
                "{animeId: $anime, episode: e.detail.episode, duration: e.detail.duration, " +
                "segments: [{type: '$type', start: $s, end: $e}]}; " +
                "console.log('AUTOPLAY setSkipSegments ' + JSON.stringify(s)); " +
                "d.setSkipSegments(s); });"
        } ?: ""
        val netPolicyQuery = if (intent.hasExtra("autoplaySetPolicy"))
            "if (d.setNetworkPolicy) d.setNetworkPolicy({allowMobileData: ${
                intent.getBooleanExtra("autoplaySetPolicy", false)
            }}).then(function(p){ console.log('AUTOPLAY setNetworkPolicy -> ' + JSON.stringify(p)); });"
        else ""
        val stopAfter = intent.getIntExtra("autoplayStopAfter", 0)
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
        if (b == null || pip || !b.isCovered() || !::webView.isInitialized) return release("page not covered")
        val fallback = Runnable { release("no answer from the page") }
        leaveTimeout = fallback
        // Fall back if the page never answers.
        main.postDelayed(fallback, 500)
        b.setCovered(false) {
            if (leavingFs != gen) return@setCovered // superseded
            val answeredMs = SystemClock.uptimeMillis() - t0
            webView.postVisualStateCallback(gen.toLong(), object : WebView.VisualStateCallback() {
                override fun onComplete(requestId: Long) {
                    release("page redrawn, answered at $answeredMs")
                }
            })
        }
    }


    var pip = false

    private var autoplayDone = false
    private var autoplayPageLoaded = false

    // Last video rect from the page with a usable size.
    private var rect = intArrayOf(0, 0, 0, 0) // x,y,w,h
    private var rectVisible = false
    private var lastShown: Boolean? = null

    var fullscreen = false

    /** Generation of the fullscreen exit in flight; a newer enter/leave supersedes it.
     *  0 = nothing in flight. */
    var leavingFs = 0
    private var leaveSeq = 0
    private var leaveTimeout: Runnable? = null // see leaveFullscreen()

}
