package club.calvavel.android

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.view.View
import android.webkit.WebView
import club.calvavel.android.update.ForceUpdateView
import club.calvavel.android.update.UpdateBar
import club.calvavel.android.update.UpdateJobs
import club.calvavel.android.update.Updater
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class MainActivity : Activity(), NativePlayer.Listener, BridgeHost.Ui,
    PlayerOverlay.Host, TrackSheet.Host, MediaControls.Host, Updater.Host,
    UpdateBar.Host, ForceUpdateView.Host, LicensesView.Host {
    lateinit var webView: WebView

    private var bridge: BridgeHost? = null
    internal var fullscreen = false
    private lateinit var overlay: PlayerOverlay
    private lateinit var media: MediaControls
    private var sheet: TrackSheet? = null
    private lateinit var updateBar: UpdateBar
    private var forceShown = false
    private var licenses: LicensesView? = null
    internal var bootSplash: BootSplash? = null
    private var updater: Updater? = null
    private lateinit var prefs: SharedPreferences
    private var siteStarted = false
    private var powerReceiver: BroadcastReceiver? = null
    private var thermalListener: PowerManager.OnThermalStatusChangedListener? = null
    internal val main = Handler(Looper.getMainLooper())
    private var pipKey: String? = null
    // The app UI follows the language of the page; Russian by default.
    private var lang = ""
    private var langRes: Resources? = null
    private var backAfterClose: Runnable? = null

    // Whether playback is on: the network and power notices are shown only then.
    private var playbackOn = false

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
        if (prefs.getBoolean("askedNotifications", false)) return
        // An explicit false for "askNotifications" skips the prompt without setting the flag.
        if (testExtras().getBooleanExtra("askNotifications", true).not()) return
        // The flag is saved before the request, so the prompt appears at most once even if it is
        // dismissed.
        prefs.edit().putBoolean("askedNotifications", true).apply()
        Log.i("ahd", "notifications: asking for POST_NOTIFICATIONS")
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 11)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != 11) return
        // An interrupted request gives an empty grantResults array, which counts as denied.
        val ok = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        media.notificationsAllowed = ok
        Log.i("ahd", "notifications: " + if (ok) "allowed" else "denied (playback works without the notification)")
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
        Log.i("ahd", "ui: language " + l)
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
            Log.w("ahd", "openExternal: " + e)
        }
    }

    // ---- Network policy ---------------------------------------------------------------------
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
        val (net, may) = networkState()
        return JSONObject()
            .put("allowMobileData", allowMobileData)
            .put("mobileDataThisSession", mobileThisSession)
            .put("network", net)
            .put("transferAllowed", may)
            .put("constrained", constrained())
    }

    override fun setAllowMobileData(allow: Boolean) {
        Log.i("ahd", "network: allow mobile data -> " + allow + " (page)")
        allowMobileData = allow
        // turned off - forget the permission for this session too
        if (!allow) mobileThisSession = false
        // commit writes synchronously, so the setting is stored before the jobs are rescheduled.
        prefs.edit().putBoolean("allowMobileData", allow).commit()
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
    private val constrainedSettle = Runnable {
        constrainedOn = rawConstrained()
        policyChanged()
    }

    private fun policyChanged() {
        val (net, may) = networkState()
        Log.i("ahd", "policy: network " + net + ", transfer " + (if (may) "allowed" else "NOT allowed")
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
        val (net, may) = networkState()
        when {
            // mobile data is not allowed, but the user can continue just this time
            net == "metered" && !may -> overlay.showNotice(
                "network",
                r.getString(R.string.net_paused),
                r.getString(R.string.net_continue_mobile),
                action = {
                    Log.i("ahd", "network: continue on mobile data (this session)")
                    mobileThisSession = true
                    policyChanged()
                },
            )
            // There is no internet, so the message is about exactly that, not about "paused"
            net == "none" -> overlay.showNotice("network", r.getString(R.string.net_offline))
            else -> overlay.hideNotice("network")
        }
    }

    // Explains a power-constrained mode, once. No button: there is nothing for the user to do.
    private var powerNoticeShown = false
    private fun maybePowerNotice() {
        if (!playbackOn || powerNoticeShown) return
        if (!constrained()) return
        // The network notice takes priority.
        if (overlay.noticeShown() == "network") return
        // Set only after both checks pass. If the network notice blocked it, a later policy change
        // can still show it.
        powerNoticeShown = true
        val r = strings()
        // If power save and heat are both present, the power-save text wins.
        val text = r.getString(if (powerSave) R.string.power_save else R.string.power_hot)
        overlay.showNotice("power", text, durationMs = 6000)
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
        Log.i("ahd", "power: power save " + powerSave + ", thermal " + thermal
            + (if (constrainedOn) " -> constrained" else ""))
    }

    // A changed power input is followed only once it holds: 3 seconds before the
// constrained state turns on, 30 seconds before it turns off.
    internal fun powerInputChanged(what: String) {
        Log.i("ahd", "power: " + what + " (power save " + powerSave + ", thermal " + thermal + ")")
        // Any pending settle is dropped first, so an input that flips back before its delay runs
        // out changes nothing.
        main.removeCallbacks(constrainedSettle)
        // The raw signal already matches the current state, so nothing is pending and the state
        // stays as it is.
        if (rawConstrained() == constrainedOn) return
        // While constrained, turning off waits 30 seconds; otherwise turning on waits 3 seconds.
        // Example: power save flips on at t=0, so the constrained state turns on at t=3s unless
        // the input flips back first.
        main.postDelayed(constrainedSettle, if (constrainedOn) 30_000L else 3_000L)
    }

    private fun watchPower() {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        val r = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                powerSave = pm.isPowerSaveMode
                powerInputChanged("power save -> " + powerSave)
            }
        }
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
                    Log.i("ahd", "power: thermal status " + status + " (listener)")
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
            Log.i("ahd", "update: back on the forced-update screen -> leaving the app")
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
                Log.i("ahd", "back: stopping the playback before leaving the page")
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
            if (pipAvailable() && !b.isPaused()) { enterPip(); return }
            Log.i("ahd", "back: playing at the root -> background")
            moveTaskToBack(true); return
        }
        super.onBackPressed()
    }

}
