/*
 * Draws a full-screen blocking update screen and turns an updater state plus a block kind into a
 * title, body, status line, progress bar and up to two buttons. render() gets Resources from the
 * Host, picks texts and actions for the block and phase, writes them into the fixed views built in
 * init, and logs a one-line summary when it changes. Button taps, and press() from outside, go
 * through act(), which logs and hands the chosen Action to the Host. render() and hide() switch
 * visibility and set or clear `shown`, the summary that later renders compare against. The inset
 * setters add to the 24dp base padding.
 */
package club.calvavel.android.update

import android.content.Context
import android.content.res.ColorStateList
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
import kotlin.math.min

/**
 * The full-screen forced-update face. Pure view: every button emits an
 * [Action] and the [Host] does the work.
 */
class ForceUpdateView(ctx: Context, private val host: Host) : FrameLayout(ctx) {

    /**
     * Supplies localized strings and carries out every action; the view itself starts no download,
     * install or navigation.
     */
    interface Host {
        fun strings(): Resources
        fun forceAction(a: Action)
    }

    enum class Action { UPDATE, OPEN_SITE, MOBILE, RETRY, SETTINGS }

    private val dp = resources.displayMetrics.density

    /**
     * Truncates toward zero, so at density 2.75 dp(24f) gives 66 pixels and dp(6f) gives 16 (16.5
     * cut down).
     */
    private fun dp(v: Float) = (v * dp).toInt()

    private val column = LinearLayout(ctx)
    private val brand = TextView(ctx)
    private val title = TextView(ctx)
    private val body = TextView(ctx)
    private val status = TextView(ctx)
    private val progress = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal)
    private val progressText = TextView(ctx)
    private val primary = TextView(ctx)
    private val secondary = TextView(ctx)

    /**
     * Read by the click listeners at tap time; render changes them only through bind, and only for
     * a button that gets a label, so a hidden button keeps its previous action.
     */
    private var primaryAction = Action.UPDATE
    private var secondaryAction = Action.RETRY

    /**
     * Summary of the last render, or empty after hide; used to decide whether render logs and
     * appended to the action and hide log lines.
     */
    var shown: String = ""
        private set

    // Extra padding added to the 24dp base at the bottom and top edges.
    var bottomInset = 0
        set(v) {
            field = v
            // Rebuilds all four paddings from the other inset's current value, so the two insets
            // can be set in either order and both end up applied.
            setPadding(dp(24f), dp(24f) + topInset, dp(24f), dp(24f) + v)
        }

    var topInset = 0
        set(v) {
            field = v
            setPadding(dp(24f), dp(24f) + v, dp(24f), dp(24f) + bottomInset)
        }

    init {
        setBackgroundColor(ZINC_950)
        isClickable = true // swallow taps aimed at the views underneath
        isFocusable = true
        // Base padding that the inset setters and onMeasure's width cap both build on.
        setPadding(dp(24f), dp(24f), dp(24f), dp(24f))

        column.orientation = LinearLayout.VERTICAL
        column.gravity = Gravity.CENTER_HORIZONTAL

        brand.text = "CalvaVel"
        brand.setTextColor(PlayerOverlay.BRAND_500)
        brand.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        brand.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        brand.gravity = Gravity.CENTER
        // Wrap width keeps the brand compact; the column's horizontal gravity centers it.
        column.addView(brand, wrap().apply { bottomMargin = dp(28f) })

        title.setTextColor(Color.WHITE)
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
        title.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        title.gravity = Gravity.CENTER
        column.addView(title, matchW())

        body.setTextColor(ZINC_400)
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        body.setLineSpacing(3f * dp, 1f)
        body.gravity = Gravity.CENTER
        column.addView(body, matchW().apply { topMargin = dp(12f) })

        // Max of 1000 lets render write permille values straight in, e.g. 250 shows a quarter-full
        // bar.
        progress.max = 1000
        progress.progressTintList = ColorStateList.valueOf(PlayerOverlay.BRAND_500)
        progress.progressBackgroundTintList =
            ColorStateList.valueOf(Color.parseColor("#3f3f46"))
        progress.indeterminateTintList = ColorStateList.valueOf(PlayerOverlay.BRAND_500)
        column.addView(
            progress,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(6f),
            ).apply { topMargin = dp(28f) },
        )

        progressText.setTextColor(ZINC_400)
        progressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        progressText.gravity = Gravity.CENTER
        column.addView(progressText, matchW().apply { topMargin = dp(6f) })

        status.setTextColor(Color.WHITE)
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        status.gravity = Gravity.CENTER
        status.setLineSpacing(2f * dp, 1f)
        column.addView(status, matchW().apply { topMargin = dp(16f) })

        // Both pills start hidden; render reveals each only when it has a label for it.
        pill(primary, PlayerOverlay.BRAND_500)
        pill(secondary, Color.parseColor("#27272a"))
        column.addView(
            primary,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(48f),
            ).apply { topMargin = dp(24f) },
        )
        column.addView(
            secondary,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(48f),
            ).apply { topMargin = dp(10f) },
        )
        // The lambdas read the action fields when clicked, so render can rebind actions without
        // installing new listeners.
        primary.setOnClickListener { act(primaryAction) }
        secondary.setOnClickListener { act(secondaryAction) }

        // ScrollView around the centered card so a keyboard-shrunk window
        // still reaches every control.
        val scroll = ScrollView(ctx).apply {
            // Stretches the inner frame to at least the scroll height, so Gravity.CENTER can
            // center a short column vertically while a tall one still scrolls.
            isFillViewport = true
            addView(
                FrameLayout(ctx).apply {
                    addView(
                        column,
                        LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER,
                        ),
                    )
                },
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
            )
        }
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Starts hidden until the first render.
        visibility = GONE
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Cap the card at 420dp within the padded width.
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // The column sits in a FrameLayout, so its params are FrameLayout.LayoutParams, which is
        // what the unqualified name means inside this class.
        val cp = column.layoutParams as LayoutParams
        // E.g. 1080px wide with 66px padding each side at density 2.75: min(948, 1155) = 948; on a
        // 2000px tablet the card stays at 1155.
        val want = min(w - paddingLeft - paddingRight, dp(420f))
        // Changed in place before super.onMeasure, so this same pass already measures the column
        // at the new width.
        if (cp.width != want) cp.width = want
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun wrap() = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
    )

    private fun matchW() = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
    )

    /**
     * Every button press is logged with the current summary before the Host acts on it.
     */
    private fun act(a: Action) {
        Log.i(TAG, "update: forced screen action ${a.name.lowercase()} ($shown)")
        host.forceAction(a)
    }

    /**
     * Tap a button by index: 0 = primary, anything else = secondary.
     * A hidden button is a no-op.
     */
    fun press(which: Int): Boolean {
        // Returns false when the screen or the chosen button is hidden, so the caller can tell
        // whether a click actually ran; performClick goes through the listener to act().
        if (visibility != VISIBLE) return false
        val b = if (which == 0) primary else secondary
        if (b.visibility != VISIBLE) return false
        b.performClick()
        return true
    }

    fun hide() {
        // The early return keeps repeated hide calls from logging again.
        if (visibility == GONE) return
        visibility = GONE
        Log.i(TAG, "update: forced screen hidden ($shown)")
        // Clearing the summary means the next render always differs from it.
        shown = ""
    }

    /**
     * Show `block`'s screen and reflect `s`. Only the shape is chosen
     * here; every string comes from the host's Resources.
     */
    fun render(s: Updater.State, block: UpdatePolicy.Block) {
        val r = host.strings()
        // Without a manifest the version becomes empty; notes count only if something is left
        // after trimming.
        val version = s.manifest?.version.orEmpty()
        val notes = s.manifest?.notes?.trim()?.takeIf { it.isNotEmpty() }

        var bodyText: String
        var statusText: String? = null
        var statusError = false
        // One Int encodes three bar modes; the when block after the branch decodes it.
        var progressPermille = -1 // -1 = hidden, -2 = indeterminate, else 0..1000
        var progressLabel: String? = null
        var primaryLabel: String? = null
        var primaryAct = Action.UPDATE
        var secondaryLabel: String? = null
        var secondaryAct = Action.RETRY

        // MANUAL ignores the phase entirely: no status, no progress, no secondary button.
        if (block == UpdatePolicy.Block.MANUAL) {
            // The only action is the site; notes are not appended.
            bodyText = r.getString(R.string.force_reason_min, version)
            primaryLabel = r.getString(R.string.force_download_site)
            primaryAct = Action.OPEN_SITE
        } else {
            bodyText = r.getString(R.string.force_reason, version)
            if (notes != null) bodyText += "\n\n$notes"
            // Zero when the size is unknown, which later selects the indeterminate bar.
            val size = s.manifest?.size ?: 0L
            when (s.phase) {
                Updater.Phase.AVAILABLE, Updater.Phase.DOWNLOADING -> when {
                    // The first matching branch wins, so a metered wait during DOWNLOADING shows
                    // the allow-mobile prompt rather than progress, and offline outranks a storage
                    // shortage.
                    s.askMobile || s.wait == Wait.METERED -> {
                        statusText = r.getString(R.string.force_metered, mb(size))
                        primaryLabel = r.getString(R.string.force_allow_mobile)
                        primaryAct = Action.MOBILE
                        secondaryLabel = r.getString(R.string.force_retry)
                        secondaryAct = Action.RETRY
                    }
                    s.wait == Wait.NETWORK -> {
                        statusText = r.getString(R.string.force_offline)
                        statusError = true
                        primaryLabel = r.getString(R.string.force_retry)
                        primaryAct = Action.RETRY
                    }
                    s.wait == Wait.STORAGE -> {
                        statusText = r.getString(R.string.update_wait_storage, mb(s.needBytes))
                        statusError = true
                        primaryLabel = r.getString(R.string.force_retry)
                        primaryAct = Action.RETRY
                    }
                    // A download in progress, or one the user is already waiting on, shows
                    // progress and no buttons.
                    s.userWaiting || s.phase != Updater.Phase.AVAILABLE -> {
                        statusText = r.getString(
                            when (s.wait) {
                                Wait.RETRY -> R.string.update_wait_retry
                                else -> R.string.update_downloading
                            },
                        )
                        // Integer math on Longs: 3,000,000 of 12,000,000 bytes gives 3,000,000,000
                        // / 12,000,000 = 250; size 0 gives -2 (spinner) instead of dividing by
                        // zero.
                        progressPermille = if (size > 0) (s.have * 1000 / size).toInt() else -2
                        progressLabel = r.getString(R.string.update_progress, mb(s.have), mb(size))
                    }
                    else -> {
                        // Fresh & idle: one tap starts the download.
                        primaryLabel = r.getString(R.string.update_now)
                        primaryAct = Action.UPDATE
                    }
                }
                Updater.Phase.VERIFYING -> {
                    statusText = r.getString(R.string.update_verifying)
                    progressPermille = -2
                }
                Updater.Phase.READY -> {
                    // A mapped error outranks the silent-install note, and the update button is
                    // offered either way.
                    statusText = errorText(r, s)
                    statusError = statusText != null
                    if (statusText == null && s.silentInstall) {
                        statusText = r.getString(R.string.update_installing_silent)
                    }
                    primaryLabel = r.getString(R.string.update_now)
                    primaryAct = Action.UPDATE
                }
                Updater.Phase.PERMISSION -> {
                    // On Android 12 (S) and later a second paragraph is appended after a blank
                    // line.
                    statusText = r.getString(R.string.update_permission_body) + if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        "\n\n${r.getString(R.string.update_permission_once)}"
                    } else ""
                    primaryLabel = r.getString(R.string.update_open_settings)
                    primaryAct = Action.SETTINGS
                }
                Updater.Phase.INSTALLING -> {
                    statusText = r.getString(
                        if (s.silentInstall) R.string.update_installing_silent
                        else R.string.update_installing,
                    )
                    progressPermille = -2
                }
                Updater.Phase.FAILED -> {
                    // Falls back to the generic message with the detail, or "?" when there is
                    // none.
                    statusText = errorText(r, s)
                        ?: r.getString(R.string.update_err_generic, s.detail ?: "?")
                    statusError = true
                    primaryLabel = r.getString(R.string.force_retry)
                    primaryAct = Action.RETRY
                }
                else -> {
                    // Any other phase is shown as verifying with a spinner.
                    progressPermille = -2
                    statusText = r.getString(R.string.update_verifying)
                }
            }
        }

        title.text = r.getString(R.string.force_title)
        body.text = bodyText
        status.text = statusText ?: ""
        // Error statuses are drawn red and all others white, so the color must be reset on every
        // render.
        status.setTextColor(if (statusError) RED_400 else Color.WHITE)
        status.visibility = if (statusText != null) VISIBLE else GONE
        when {
            progressPermille == -2 -> {
                progress.visibility = VISIBLE
                progress.isIndeterminate = true
            }
            progressPermille != -1 -> {
                progress.visibility = VISIBLE
                progress.isIndeterminate = false
                progress.progress = progressPermille
            }
            else -> progress.visibility = GONE
        }
        progressText.text = progressLabel ?: ""
        progressText.visibility = if (progressLabel != null) VISIBLE else GONE
        // A null label hides the button and leaves its stored action unchanged.
        bind(primary, primaryLabel, primaryAct) { primaryAction = it }
        bind(secondary, secondaryLabel, secondaryAct) { secondaryAction = it }

        // One line per meaningful change; progress-only ticks are not logged.
        val line = "${block.name.lowercase()} ${s.phase.name.lowercase()}: " +
            "${bodyText.replace('\n', ' ').take(60)}" +
            (statusText?.let { " | $it" } ?: "") +
            (progressLabel?.let { " | $it" } ?: "") +
            " [${listOfNotNull(primaryLabel, secondaryLabel).joinToString(" / ")}]"
        // Logs on first show, when the part before the first " | " changes, or, when no progress
        // label is present, on any change; download ticks that change only the status or progress
        // text are therefore not logged.
        if (visibility != VISIBLE ||
            line.substringBefore(" | ") != shown.substringBefore(" | ") ||
            (progressLabel == null && line != shown)
        ) {
            Log.i(TAG, "update: forced screen $line")
        }
        // Stored on every call, so the next comparison is against this render even when nothing
        // was logged.
        shown = line
        visibility = VISIBLE
    }

    private fun bind(v: TextView, label: String?, a: Action, assign: (Action) -> Unit) {
        if (label == null) {
            v.visibility = GONE
            return
        }
        v.text = label
        assign(a)
        v.visibility = VISIBLE
    }

    /**
     * A null message maps to null, which lets READY show the silent-install note and FAILED fall
     * back to the generic text.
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
        Updater.Msg.INSTALL_FAILED ->
            r.getString(R.string.update_err_generic, (s.detail ?: "?").take(120))
    }

    /**
     * Decimal megabytes with one digit in the default locale: 12,345,678 bytes gives "12.3", or
     * "12,3" where a comma is the decimal separator.
     */
    private fun mb(bytes: Long) = "%.1f".format(Locale.getDefault(), bytes / 1e6)

    private fun pill(v: TextView, bg: Int) {
        v.setTextColor(Color.WHITE)
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        v.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        v.gravity = Gravity.CENTER
        v.setPadding(dp(16f), 0, dp(16f), 0)
        v.background = GradientDrawable().apply {
            // A radius far above half the 48dp height rounds both ends fully into a pill.
            cornerRadius = 999f
            setColor(bg)
        }
        v.isClickable = true
        // Hidden until render binds a label to it.
        v.visibility = GONE
    }

    companion object {
        /**
         * Shared tag for every log line from this screen.
         */
        private const val TAG = "ahd-update"
        private val ZINC_950 = Color.parseColor("#09090b")
        private val ZINC_400 = Color.parseColor("#a1a1aa")
        private val RED_400 = Color.parseColor("#f87171")
    }
}
