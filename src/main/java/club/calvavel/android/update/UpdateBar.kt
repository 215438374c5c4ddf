/*
 * Draws an update-status card over the player. The card is built once in init, then repainted by
 * render from each Updater.State it is given. render works out a title, body, progress value and
 * up to two buttons for the current phase. It then switches between a centered modal card and a
 * bottom strip through applyLayout, or hides the whole view when there is no title. bind stores
 * the Action each visible button carries in primaryAction or secondaryAction, so touch clicks and
 * press() both end in act and Host.updateAction. shown keeps the last rendered snapshot, which
 * render compares against to avoid repeating log lines.
 */
package club.calvavel.android.update

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import club.calvavel.android.PlayerOverlay
import club.calvavel.android.R
import java.util.Locale

/**
 * Oynatıcının üstünde güncelleme durumunu gösteren kart. Zorunlu ve engelleyen bir
 * güncellemede ortalanmış modal kart olarak, değilse altta bir bant olarak çizilir.
 * Butonlar [press] ile klavyeden de basılabilir.
 */
class UpdateBar(ctx: Context, private val host: Host) : FrameLayout(ctx) {

    /**
     * Callbacks supplied by the owner: strings() is read again on every render to resolve texts,
     * and updateAction receives every button press, whether it comes from a tap or from press().
     */
    interface Host {
        fun strings(): Resources
        /** Kullanıcı karttaki bir butona bastı. */
        fun updateAction(a: Action)
    }

    enum class Action { UPDATE, LATER, QUIT, MOBILE_YES, WIFI_WAIT, OPEN_SETTINGS, OPEN_SITE, CLOSE }

    /**
     * Pixel density factor; the dp() helper multiplies by it and truncates, e.g. density 2.75
     * turns dp(18f) = 49.5 into 49 px.
     */
    private val dp = resources.displayMetrics.density

    private val card = LinearLayout(ctx)
    private val title = TextView(ctx)
    /**
     * Scroll wrapper that caps the body height so long release notes cannot push the buttons off
     * screen; AT_MOST keeps short text at its natural height.
     */
    private val bodyScroll = object : ScrollView(ctx) {
        /**
         * Durum metni için yükseklik tavanı: bar yüksekliğinin üçte biri; bar henüz
         * ölçülmemişse ekran yüksekliğinin üçte biri.
         */
        override fun onMeasure(w: Int, h: Int) {
            // Uses the whole bar's height, e.g. 1800 px gives a 600 px cap; before the first
            // layout that height is 0, hence the display-height fallback.
            val barH = if (this@UpdateBar.height > 0) this@UpdateBar.height else resources.displayMetrics.heightPixels
            super.onMeasure(w, MeasureSpec.makeMeasureSpec(barH / 3, MeasureSpec.AT_MOST))
        }
    }
    private val body = TextView(ctx)
    private val progress = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal)
    private val progressText = TextView(ctx)
    private val buttons = LinearLayout(ctx)
    private val secondary = TextView(ctx)
    private val primary = TextView(ctx)

    /**
     * Actions behind the two buttons, overwritten by bind whenever a button is shown; a hidden
     * button keeps its previous action, but press() refuses hidden buttons.
     */
    private var secondaryAction = Action.LATER
    private var primaryAction = Action.UPDATE

    init {
        card.orientation = LinearLayout.VERTICAL
        card.setPadding(dp(18f), dp(16f), dp(18f), dp(14f))
        card.background = GradientDrawable().apply {
            setColor(PlayerOverlay.ZINC_900)
            cornerRadius = 16 * dp
            setStroke(dp(1f), Color.parseColor("#27272a"))
        }
        card.elevation = 8 * dp
        // A clickable card consumes taps on its own empty area, so they do not reach the dim
        // backdrop or the player underneath.
        card.isClickable = true

        title.setTextColor(Color.WHITE)
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        title.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        card.addView(title, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        body.setTextColor(ZINC_400)
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        body.setLineSpacing(2 * dp, 1f)
        bodyScroll.addView(body)
        bodyScroll.isVerticalScrollBarEnabled = true
        card.addView(bodyScroll, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(6f)
        })

        // Progress is kept in thousandths; render computes have * 1000 / size to fill it.
        progress.max = 1000
        progress.progressTintList = android.content.res.ColorStateList.valueOf(PlayerOverlay.BRAND_500)
        progress.progressBackgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#3f3f46"))
        progress.indeterminateTintList = android.content.res.ColorStateList.valueOf(PlayerOverlay.BRAND_500)
        card.addView(progress, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(6f)).apply { topMargin = dp(12f) })

        progressText.setTextColor(ZINC_400)
        progressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        card.addView(progressText, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(4f)
        })

        buttons.orientation = LinearLayout.HORIZONTAL
        buttons.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        // Secondary is added before primary, so with END gravity the primary button sits at the
        // trailing edge.
        pill(secondary, Color.parseColor("#27272a"), Color.WHITE)
        pill(primary, PlayerOverlay.BRAND_500, Color.WHITE)
        buttons.addView(secondary, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(44f)).apply { marginEnd = dp(8f) })
        buttons.addView(primary, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(44f)))
        card.addView(buttons, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(14f)
        })

        primary.setOnClickListener { act(primaryAction) }
        secondary.setOnClickListener { act(secondaryAction) }

        // The card gets provisional params here; applyLayout immediately replaces them with
        // mode-dependent gravity and margins, and the bar stays GONE until render decides to show
        // it.
        addView(card, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        applyLayout()
        visibility = GONE
    }

    private fun dp(v: Float) = (v * dp).toInt()

    /**
     * Every press is logged together with the current snapshot before the host handles it.
     */
    private fun act(a: Action) {
        Log.i(TAG, "update: bar action ${a.name.lowercase()} ($shown)")
        host.updateAction(a)
    }

    /** Birincil (0) ya da ikincil butona basar; kart veya buton görünmüyorsa false. */
    fun press(which: Int): Boolean {
        // Any value other than 0 selects the secondary button; performClick runs the same listener
        // as a tap, so the bound action is dispatched through act.
        if (visibility != VISIBLE) return false
        val v = if (which == 0) primary else secondary
        if (v.visibility != VISIBLE) return false
        v.performClick()
        return true
    }

    /**
     * Extra bottom space (in px) added to the card's bottom margin in both modes; setting it
     * re-runs applyLayout at once.
     */
    var bottomInset = 0
        set(v) { field = v; applyLayout() }

    /** Kart şu an modal mı (tüm yüzeyi kaplayan tıklama katmanıyla mı gösteriliyor)? */
    var modal = false
        private set

    /** Şu an ekranda ne gösterildiği (tanı logu için). */
    var shown = ""
        private set

    /**
     * Kart yerleşimi moda göre: `modal` ise karartılmış, tıklamayı yakalayan yüzey üstünde
     * ortalanmış kart, değilse altta ortalanmış bant.
     */
    private fun applyLayout() {
        // The as? fallback only matters if the card's params are not FrameLayout params; normally
        // the ones from addView are reused and edited.
        val lp = card.layoutParams as? LayoutParams ?: LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // Width is reset to MATCH_PARENT on every mode change; onMeasure later replaces it with a
        // concrete capped pixel width.
        lp.width = LayoutParams.MATCH_PARENT; lp.height = LayoutParams.WRAP_CONTENT
        if (modal) {
            lp.gravity = Gravity.CENTER
            lp.setMargins(dp(20f), dp(20f), dp(20f), dp(20f) + bottomInset)
        } else {
            lp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            lp.setMargins(dp(12f), 0, dp(12f), dp(12f) + bottomInset)
        }
        card.layoutParams = lp
        // Alpha 0x99 is 153/255, about 60% black behind the modal card.
        setBackgroundColor(if (modal) Color.argb(0x99, 0, 0, 0) else Color.TRANSPARENT)
        isClickable = modal  // yalnız modalken yakalar; pasifte alttaki player sayfası dokunmayı alır
    }

    // Kart genişliği: kullanılabilir genişlik (marginler çıkarılmış), modalde en çok 420dp,
    // pasif bantta en çok 480dp.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Example, non-modal at density 3 on a 1080 px wide bar: 1080 - 36 - 36 = 1008, cap 1440,
        // so width 1008; at density 2 on 2560 px: 2560 - 48 = 2512 against cap 960, so 960,
        // centered by gravity.
        val avail = MeasureSpec.getSize(widthMeasureSpec)
        val lp = card.layoutParams as LayoutParams
        val cap = dp(if (modal) 420f else 480f)
        val w = minOf(avail - lp.leftMargin - lp.rightMargin, cap)
        // The params are edited in place rather than reassigned, so the card measures with this
        // width in the same pass without requesting another layout.
        if (lp.width != w) lp.width = w
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Kartı duruma göre çizer. [visible] false ise kart gizlenir; [dismissed] ise yalnız
     * modal ya da kullanıcının beklediği durumlar gösterilir.
     */
    fun render(s: Updater.State, visible: Boolean, dismissed: Boolean) {
        val r = host.strings()
        val m = s.manifest
        val ver = m?.version.orEmpty()
        val mandatory = m?.mandatory == true
        // Modal only when the update is mandatory and the state carries a blocking policy; a modal
        // card offers QUIT as its default secondary button, a non-modal one offers LATER.
        var wantModal = mandatory && s.block != UpdatePolicy.Block.NONE
        val defaultSecondary = if (wantModal) r.getString(R.string.update_quit) to Action.QUIT
                       else r.getString(R.string.update_later) to Action.LATER
        // Blank or missing notes become null so they drop out of listOfNotNull joins below.
        val notes = m?.notes?.trim()?.takeIf { it.isNotEmpty() }

        var wantTitle: String? = null
        var wantBody: String? = null
        var bodyError = false
        var wantPrimary: Pair<String, Action>? = null
        var wantSecondary: Pair<String, Action>? = defaultSecondary
        // progress: null=gizli, -2 belirsiz(animasyon), 0..1000 oran
        var progressVal: Int? = null
        var progressLabel: String? = null

        // Each branch fills the want* values; leaving wantTitle null means no card is shown.
        when (s.phase) {
            Updater.Phase.IDLE -> {
                // IDLE shows a card only right after an update finished (justUpdated non-null),
                // with just a CLOSE button.
                wantTitle = s.justUpdated?.let { r.getString(R.string.update_done, it) }
                wantSecondary = s.justUpdated?.let { r.getString(R.string.update_close) to Action.CLOSE }
                wantModal = false
            }

            Updater.Phase.AVAILABLE, Updater.Phase.DOWNLOADING, Updater.Phase.VERIFYING -> {
                val size = m?.size ?: 0L
                // Metered-network, power and storage waits count as gates that need the user to
                // see the card even for a mandatory background download.
                val gated = s.wait == Wait.METERED || s.wait == Wait.POWER || s.wait == Wait.STORAGE
                if (wantModal && !s.userWaiting && !gated) {
                    // Zorunlu güncelleme kendiliğinden iniyor ve bir engel yok: kart gösterilmez.
                    wantModal = false
                    wantSecondary = null
                } else {
                    wantTitle = if (mandatory) r.getString(R.string.update_required, ver)
                                else r.getString(R.string.update_available, ver)
                    // Offer stage: a storage wait shows the needed megabytes; otherwise the body
                    // joins the mandatory text and notes with a blank line, and if both are absent
                    // it becomes null so the scroll area hides.
                    if (!s.userWaiting) {
                        // Kullanıcı henüz güncellemeyi başlatmadı: teklif et.
                        wantBody = if (s.wait == Wait.STORAGE) r.getString(R.string.update_wait_storage, mb(s.needBytes))
                                   else listOfNotNull(
                                       if (mandatory) r.getString(R.string.update_required_body) else null,
                                       notes)
                                       .joinToString("\n\n").ifEmpty { null }
                        wantPrimary = r.getString(R.string.update_now) to Action.UPDATE
                    } else if (!s.askMobile) {
                        // Doğrulama sırasında ilerleme bilinmiyor: belirsiz çubuk.
                        if (s.phase == Updater.Phase.VERIFYING) {
                            wantBody = r.getString(R.string.update_verifying)
                            progressVal = -2
                        } else {
                            // İndirme sürüyor: neyi beklediğini söyle.
                            wantBody = when (s.wait) {
                                Wait.STORAGE -> r.getString(R.string.update_wait_storage, mb(s.needBytes))
                                Wait.NETWORK -> r.getString(R.string.update_wait_network)
                                Wait.RETRY -> r.getString(R.string.update_wait_retry)
                                Wait.PLAYBACK -> r.getString(R.string.update_wait_playback)
                                else -> r.getString(R.string.update_downloading)
                            }
                            // Example: have 12,500,000 of size 50,000,000 gives 250; the
                            // multiplication stays in Long, and a zero or missing size falls back
                            // to the indeterminate bar.
                            progressVal = if (size > 0) (s.have * 1000 / size).toInt() else -2
                            // Both figures go through mb(), e.g. "12.5" and "50.0" in the default
                            // locale's number format.
                            progressLabel = r.getString(R.string.update_progress, mb(s.have), mb(size))
                        }
                    } else {
                        // Mobil veride indirmeden önce kullanıcıya sor.
                        wantBody = r.getString(R.string.update_mobile_ask, mb(size))
                        wantPrimary = r.getString(R.string.update_mobile_yes) to Action.MOBILE_YES
                        wantSecondary = r.getString(R.string.update_mobile_wifi) to Action.WIFI_WAIT
                    }
                }
            }

            Updater.Phase.READY -> {
                wantTitle = if (mandatory) r.getString(R.string.update_required, ver)
                            else r.getString(R.string.update_available, ver)
                // An error message replaces the notes when present, and bodyError then colors the
                // body red.
                wantBody = errorText(r, s) ?: listOfNotNull(
                    if (mandatory) r.getString(R.string.update_required_body) else null,
                    notes).joinToString("\n\n").ifEmpty { null }
                bodyError = errorText(r, s) != null
                wantPrimary = r.getString(R.string.update_now) to Action.UPDATE
                wantSecondary = defaultSecondary
            }

            Updater.Phase.INSTALLING -> {
                wantTitle = r.getString(R.string.update_installing_title, ver)
                wantBody = r.getString(if (s.silentInstall) R.string.update_installing_silent
                                       else R.string.update_installing)
                // With neither primary nor secondary set, the whole button row is hidden while
                // installing.
                wantSecondary = null
                progressVal = -2  // kurulumun ilerlemesi bilinmiyor — çubuk belirsiz
            }

            Updater.Phase.MANUAL -> {
                // Uygulama içinden kurulamıyor: indirme sitesini öner.
                wantTitle = r.getString(R.string.update_available, ver)
                wantBody = r.getString(R.string.update_manual_body) +
                    if (notes != null) "\n\n$notes" else ""
                wantPrimary = r.getString(R.string.update_download_site) to Action.OPEN_SITE
            }

            Updater.Phase.NEEDS_ANDROID -> {
                // Yeni sürüm bu Android sürümünde çalışmıyor: gereken sürümü söyle.
                wantTitle = r.getString(R.string.update_available, ver)
                // A missing minSdk is passed on as 0.
                wantBody = r.getString(R.string.update_needs_android,
                    UpdateRules.androidName(m?.minSdk ?: 0))
                wantSecondary = r.getString(R.string.update_close) to Action.CLOSE
                wantModal = false
            }

            Updater.Phase.PERMISSION -> {
                // Kurulum izni yok: ayarlara yönlendir; Android 12+ için ek açıklama.
                wantTitle = r.getString(R.string.update_permission_title)
                // Build.VERSION_CODES.S is API 31.
                wantBody = r.getString(R.string.update_permission_body) +
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        "\n\n" + r.getString(R.string.update_permission_once) else ""
                wantPrimary = r.getString(R.string.update_open_settings) to Action.OPEN_SETTINGS
            }

            Updater.Phase.FAILED -> {
                // Hata yalnız kullanıcının beklediği akışta gösterilir; aksi halde kart gizlenir.
                if (s.userWaiting) {
                    wantTitle = r.getString(R.string.update_failed_title, ver)
                    wantBody = errorText(r, s)
                        ?: r.getString(R.string.update_err_generic, s.detail ?: "?")
                    // A modal failure keeps the QUIT button from `defaultSecondary`. Only a non-modal
                    // failure swaps it for CLOSE.
                    if (!wantModal) wantSecondary = r.getString(R.string.update_close) to Action.CLOSE
                    bodyError = true
                } else {
                    wantModal = false
                    wantSecondary = null
                }
            }
        }

        // Example: dismissed, non-mandatory READY and userWaiting false gives no card; a modal
        // card or a user-started flow ignores dismissal.
        val hasCard = wantTitle != null && (wantModal || !dismissed || s.userWaiting)
        if (!visible || !hasCard) {
            // The hide is logged only on the transition, and shown is cleared so the next
            // appearance is logged again.
            if (visibility != GONE) {
                visibility = GONE
                Log.i(TAG, "update: bar hidden ($shown)")
                shown = ""
            }
            return
        }

        // Layout and backdrop are rebuilt only when the mode actually changes.
        if (modal != wantModal) {
            modal = wantModal
            applyLayout()
        }

        title.text = wantTitle
        body.text = wantBody ?: ""
        body.setTextColor(if (bodyError) RED_400 else ZINC_400)
        bodyScroll.visibility = if (wantBody != null) VISIBLE else GONE
        // -2 selects the indeterminate animation; any other non-null value is drawn as a
        // determinate fill out of 1000.
        when (progressVal) {
            null -> progress.visibility = GONE
            -2 -> { progress.visibility = VISIBLE; progress.isIndeterminate = true }
            else -> { progress.visibility = VISIBLE; progress.isIndeterminate = false; progress.progress = progressVal }
        }
        progressText.text = progressLabel ?: ""
        progressText.visibility = if (progressLabel != null) VISIBLE else GONE

        // Order matters only for the row's visibility below, which is hidden when both buttons are
        // absent.
        bind(primary, wantPrimary) { primaryAction = it }
        bind(secondary, wantSecondary) { secondaryAction = it }
        buttons.visibility = if (wantPrimary != null || wantSecondary != null) VISIBLE else GONE

        // Snapshot format: "phase[ modal]: title | body (newlines flattened, first 80 chars) |
        // progress [secondary / primary]".
        val snapshot = "${s.phase.name.lowercase()}${if (wantModal) " modal" else ""}: " +
            "$wantTitle${if (wantBody != null) " | " + wantBody.replace('\n', ' ').take(80) else ""}" +
            (if (progressLabel != null) " | $progressLabel" else "") +
            " [${listOfNotNull(wantSecondary?.first, wantPrimary?.first).joinToString(" / ")}]"
        // İlerleme satırı her adımda değişiyor — yalnız onun değişmesi log kirletmesin.
        val prev = shown
        // Comparison uses the text before the first " | " (phase, modal flag, title), so 10.0/50.0
        // becoming 10.1/50.0 is not logged; when there is no progress label any change logs, and a
        // card that was not visible always logs.
        if (visibility != VISIBLE || snapshot.substringBefore(" | ") != prev.substringBefore(" | ") ||
            (progressLabel == null && snapshot != prev)) {
            Log.i(TAG, "update: bar $snapshot")
        }
        // shown is updated even when nothing was logged, so the next comparison is against the
        // latest text.
        shown = snapshot
        visibility = VISIBLE
    }

    /**
     * A null pair hides the button; otherwise its label and stored action are replaced together,
     * so what is shown and what is dispatched stay in step.
     */
    private fun bind(v: TextView, a: Pair<String, Action>?, set: (Action) -> Unit) {
        if (a == null) { v.visibility = GONE; return }
        v.text = a.first
        set(a.second)
        v.visibility = VISIBLE
    }

    /**
     * Maps the state's message to localized text, or null when there is none; INSTALL_FAILED
     * appends the detail, cut to 120 chars, or "?".
     */
    private fun errorText(r: Resources, s: Updater.State): String? = when (s.message) {
        null -> null
        Updater.Msg.DOWNLOAD_FAILED -> r.getString(R.string.update_err_download)
        Updater.Msg.VERIFY_FAILED -> r.getString(R.string.update_err_verify)
        Updater.Msg.REJECTED -> r.getString(R.string.update_err_rejected)
        Updater.Msg.INSTALL_ABORTED -> r.getString(R.string.update_err_aborted)
        Updater.Msg.INSTALL_BLOCKED -> r.getString(R.string.update_err_blocked)
        Updater.Msg.INSTALL_CONFLICT -> r.getString(R.string.update_err_conflict)
        Updater.Msg.INSTALL_INCOMPATIBLE -> r.getString(R.string.update_err_incompatible)
        Updater.Msg.INSTALL_STORAGE -> r.getString(R.string.update_err_storage)
        Updater.Msg.INSTALL_INVALID -> r.getString(R.string.update_err_invalid)
        Updater.Msg.INSTALL_TIMEOUT -> r.getString(R.string.update_err_timeout)
        Updater.Msg.INSTALL_FAILED -> r.getString(R.string.update_err_generic, (s.detail ?: "?").take(120))
    }

    /**
     * Decimal megabytes with one digit in the default locale, e.g. 12,345,678 bytes gives "12.3"
     * (or "12,3" with a comma-decimal locale).
     */
    private fun mb(bytes: Long) = String.format(Locale.getDefault(), "%.1f", bytes / 1e6)

    private fun pill(v: TextView, bg: Int, fg: Int) {
        v.setTextColor(fg)
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        v.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        v.gravity = Gravity.CENTER
        v.minWidth = dp(64f)
        v.setPadding(dp(16f), 0, dp(16f), 0)
        v.background = GradientDrawable().apply {
            // A radius far above half the 44dp height rounds both ends fully into a pill.
            cornerRadius = 999f
            setColor(bg)
        }
        v.isClickable = true
        // Varsayılan gizli; gösterim kararı bind'de.
        v.visibility = GONE
    }

    companion object {
        /**
         * Shared log tag for every bar action, hide and snapshot line.
         */
        private const val TAG = "ahd-update"
        /**
         * Normal body and progress text color; RED_400 replaces it for error bodies.
         */
        private val ZINC_400 = Color.parseColor("#a1a1aa")
        private val RED_400 = Color.parseColor("#f87171")
    }
}
