package club.calvavel.android

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import org.json.JSONObject

/**
 * A bottom-anchored audio + subtitle picker for the player. Rows are fed by
 * [Host.tracks]; a row tap is forwarded back through [Host.selectDub] /
 * [Host.selectSubtitle], and the footer routes into [Host.openLicenses].
 */
internal class TrackSheet(
    ctx: Context,
    private val host: Host,
) : FrameLayout(ctx) {
    private val dp = resources.displayMetrics.density
    /**
     * Truncates toward zero, so fractional pixels are dropped.
     */
    private fun dp(v: Float) = (v * dp).toInt()

    /** One selectable track row. */
    data class Track(val id: Int, val label: String, val selected: Boolean)

    /** The owner this sheet calls back into and reads track data from. */
    interface Host {
        fun tracks(): JSONObject?
        fun strings(): Resources
        fun selectDub(label: String)
        fun selectSubtitle(id: Int)
        fun closeSheet()
        fun openLicenses()
    }

    private val list = LinearLayout(ctx)
    private val card = ScrollView(ctx)

    init {
        setBackgroundColor(Color.argb(128, 0, 0, 0))
        isClickable = true
        setOnClickListener { host.closeSheet() }

        list.orientation = LinearLayout.VERTICAL
        list.setPadding(0, dp(8f), 0, dp(12f))
        card.addView(list, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ))
        card.background = GradientDrawable().apply {
            setColor(PlayerOverlay.ZINC_900)
            val r = 16 * dp
            // Radii are x/y pairs clockwise from top-left, so only the top corners are rounded.
            cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
        }
        // Without this, taps inside the card would reach the scrim's listener and close the sheet.
        card.isClickable = true // swallow taps so they don't dismiss
        addView(card, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
        ))
        refresh()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxW = MeasureSpec.getSize(widthMeasureSpec)
        val maxH = MeasureSpec.getSize(heightMeasureSpec)
        // A compact, bottom-anchored card: ~480dp or the screen, and never
        // more than 80% of the screen tall. Shorter content stays short;
        // a long list scrolls within the card.
        // Width is the smaller of the available width and 480 dp. At density 2.0 on a 1080 px
        // screen, that is 960 px.
        card.layoutParams.width = minOf(maxW, dp(480f))
        // Reset to WRAP_CONTENT on every pass so the card first reports its content height before
        // any clamping.
        card.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The 80% cap applies only after a natural-height pass. With maxH = 2000 px, a card
        // measuring 2100 px is re-measured at exactly 1600 px, and the list scrolls inside it.
        if (card.measuredHeight.toFloat() > maxH * 0.8f) {
            card.measure(
                MeasureSpec.makeMeasureSpec(card.measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((maxH * 0.8f).toInt(), MeasureSpec.EXACTLY),
            )
        }
    }

    /** Extra bottom padding below the rows, e.g. for a system inset. */
    fun setBottomInset(px: Int) {
        // This sets all four paddings again, so repeated calls replace the inset instead of adding
        // to it.
        list.setPadding(0, dp(8f), 0, dp(12f) + px)
    }

    /** Rebuild the rows from the current tracks() payload. */
    fun refresh() {
        val s = host.strings()
        val (dubs, subs) = parse(host.tracks(), s)
        // Clearing first lets refresh() run repeatedly without stacking duplicate rows.
        list.removeAllViews()
        if (dubs.isNotEmpty()) {
            header(s.getString(R.string.player_audio))
            dubs.forEach { row(it.label, it.selected) { host.selectDub(it.label) } }
        }
        if (subs.isNotEmpty()) {
            header(s.getString(R.string.player_subtitles))
            val offSelected = !subs.any { it.selected }
            // The "off" row sends id 0. It shows as selected only when no subtitle entry is marked
            // active.
            row(s.getString(R.string.player_subtitles_off), offSelected) { host.selectSubtitle(0) }
            subs.forEach { row(it.label, it.selected) { host.selectSubtitle(it.id) } }
        }
        footer(s.getString(R.string.licenses_title)) {
            // Closes the sheet before handing off, so the licenses screen is not opened beneath
            // it.
            host.closeSheet()
            host.openLicenses()
        }
    }

    /** A footer link, separated from the rows above by a divider line. */
    private fun footer(text: String, onClick: () -> Unit) {
        list.addView(View(context).apply { setBackgroundColor(Color.parseColor("#27272a")) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxOf(1, dp(1f))).apply {
                topMargin = dp(8f)
            })
        list.addView(TextView(context).apply {
            this.text = text
            setTextColor(Color.parseColor("#a1a1aa"))
            textSize = 13f
            gravity = Gravity.CENTER_VERTICAL
            minHeight = dp(44f)
            setPadding(dp(20f), 0, dp(20f), 0)
            background = RippleDrawable(
                ColorStateList.valueOf(Color.argb(51, 255, 255, 255)), null, null,
            )
            setOnClickListener { onClick() }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    private fun header(text: String) {
        list.addView(TextView(context).apply {
            this.text = text
            setTextColor(Color.parseColor("#a1a1aa"))
            textSize = 13f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setPadding(dp(20f), dp(14f), dp(20f), dp(6f))
        })
    }

    private fun row(text: String, selected: Boolean, onClick: () -> Unit) {
        list.addView(TextView(context).apply {
            // Unselected labels get leading spaces so their text lines up roughly with checkmarked
            // ones.
            this.text = (if (selected) "✓  " else "    ") + text
            setTextColor(if (selected) PlayerOverlay.BRAND_400 else Color.WHITE)
            textSize = 15f
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            minHeight = dp(48f)
            setPadding(dp(20f), 0, dp(20f), 0)
            background = RippleDrawable(
                ColorStateList.valueOf(Color.argb(51, 255, 255, 255)), null, null,
            )
            setOnClickListener { onClick() }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    companion object {
        /** Split tracks() into (dubs, subtitles), giving unnamed tracks a numbered label. */
        fun parse(t: JSONObject?, s: Resources): Pair<List<Track>, List<Track>> {
            val dubs = mutableListOf<Track>()
            val subs = mutableListOf<Track>()
            // A null payload gives two empty lists, so only the footer is shown.
            if (t == null) return dubs to subs
            t.optJSONArray("dubs")?.let { a ->
                for (i in 0 until a.length()) {
                    val o = a.optJSONObject(i) ?: continue
                    // A dub's id is its 1-based array position. Entries that are not objects are
                    // skipped but still use up their position, so numbering follows the array.
                    // Selection is passed back by label, not id.
                    dubs.add(Track(i + 1, o.optString("label").ifEmpty { s.getString(R.string.player_track_n, i + 1) }, o.optBoolean("active")))
                }
            }
            t.optJSONArray("subtitles")?.let { a ->
                for (i in 0 until a.length()) {
                    val o = a.optJSONObject(i) ?: continue
                    // optInt gives 0 when "id" is missing or not numeric.
                    val id = o.optInt("id")
                    subs.add(Track(id, o.optString("label").ifEmpty { s.getString(R.string.player_track_n, id) }, o.optBoolean("active")))
                }
            }
            return dubs to subs
        }
    }
}
