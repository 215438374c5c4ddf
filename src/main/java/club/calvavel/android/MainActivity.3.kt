package club.calvavel.android

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import club.calvavel.android.update.ForceUpdateView
import club.calvavel.android.update.UpdateBar
import club.calvavel.android.update.Updater
import java.io.ByteArrayInputStream

/**
 * The app shell: one full-screen WebView onto the site. BridgeJs + BridgeHost add an in-page
 * bridge to the native player. When the bridge can't load (no native library, a WebView
 * without the needed features), the site keeps playing through its web players untouched.
 */
class MainActivity : Activity(), NativePlayer.Listener, BridgeHost.Ui, PlayerOverlay.Host,
    TrackSheet.Host, MediaControls.Host, Updater.Host, UpdateBar.Host, ForceUpdateView.Host,
    LicensesView.Host {

    private lateinit var root: FrameLayout
    private lateinit var webView: WebView
    private val main = Handler(Looper.getMainLooper())

    private var fullscreen = false
    private var pip = false

    /** Bridge interop. nativeOk decides whether the injection ever runs: no native player,
     *  no bridge — the site then plays through its web players. */
    private var nativeOk = false
    private var bridge: BridgeHost? = null
    private lateinit var overlay: PlayerOverlay
    private lateinit var updateBar: UpdateBar
    private lateinit var forceView: ForceUpdateView
    private var licenses: LicensesView? = null
    private var blockAnalytics = false

    /** App-start mask over the WebView until the page has drawn (see onPageCommitVisible).
     *  Non-null while it is still up. */
    private var bootSplash: BootSplash? = null
    private var splashDrawSeq = 0

    private var site = "https://site.example"
    private var hosts: List<String> = emptyList()

    /** Title root of the page now loading — a change of root stops the bridge's playback. */
    private var lastTitleRoot: String? = null

    /** Last committed address — the renderer-recovery reload goes back to it
     *  (the kill itself does not say where we were). */
    private var lastUrl: String = ""

    /**
     * Left, top, right, bottom, in pixels.
     */
    private var webInsets = intArrayOf(0, 0, 0, 0)
    /** Display cutout insets — kept apart from webInsets because notch padding belongs
     *  on the player overlay, while the page keeps its own notch handling. */
    private var cutout = intArrayOf(0, 0, 0, 0)

    /** Error code of the last main-frame load failure. */
    private var pageFailed: Int? = null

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
            // Index 0 keeps the WebView beneath the overlay and the other views. -1 is
            // MATCH_PARENT.
            root.addView(web, 0, FrameLayout.LayoutParams(-1, -1).apply {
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
                        uri?.host?.endsWith("google-analytics.com") == true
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
                    view.postVisualStateCallback(splashDrawSeq,
                        PageCommitCallback(view, this@MainActivity))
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

    companion object {
        private const val TAG = "ahd"

        /** Root of the title a page address points to; empty when it has none. */
        fun titleRoot(url: String): String =
            runCatching { PageState.decode(Uri.parse(url)).scroll?.titleRoot }.getOrNull() ?: ""

        /** The default WebView User-Agent without its "Version/4.0" token. */
        fun webUserAgent(context: Context): String =
            WebSettings.getDefaultUserAgent(context)
                .replace("; Version/4.0 ; ", "; ")
                .replace(" Version/4.0 ", " ")
    }
}
