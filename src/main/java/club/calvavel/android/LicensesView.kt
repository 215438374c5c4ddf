/*
 * Shows a full-screen native page with one ScrollView whose content switches between two views: a
 * list built from licenses/index.txt and the text of one licence file. A header bar with a back
 * arrow and a title sits above the scroll area. openFile records which document is shown, or null
 * while the list is up, and back() uses it to choose between returning to the list and asking the
 * Host to close the page. The Host supplies the string resources and reads and writes the playback
 * stats setting behind the switch at the top of the list. The index is read only once, when the
 * view is built.
 */
package club.calvavel.android

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

/**
 * The "Open-source licenses" page: native chrome listing the licence texts
 * bundled under assets/licenses (see licenses/index.txt), with the playback
 * stats switch on top.
 */
class LicensesView(ctx: Context, private val host: Host) : LinearLayout(ctx) {

    /**
     * Implemented by the embedding code; closeLicenses is called from back() only when no document
     * is open.
     */
    interface Host {
        fun closeLicenses()
        fun strings(): Resources
        /** The "Playback stats" opt-in shown on top of the list. */
        fun playbackStatsEnabled(): Boolean
        fun setPlaybackStatsEnabled(on: Boolean)
    }

    /**
     * file is the asset name under licenses/ that showText opens and open() matches on; licence
     * may be empty, and then the row shows no second line.
     */
    data class Entry(val file: String, val title: String, val licence: String)

    /**
     * Pixels per dp; dp() multiplies and truncates, so 56f at a density of 2.75 gives 154 px.
     */
    private val dp = resources.displayMetrics.density
    private val scroll = ScrollView(ctx)
    private val titleView = TextView(ctx)
    /**
     * Read once during construction; a missing or unreadable index yields an empty list, so only
     * the stats row and the intro appear.
     */
    private val entries = readIndex(ctx)
    /**
     * Only showList (which sets null) and showText (which sets the file name) change this.
     */
    var openFile: String? = null
        private set

    init {
        orientation = VERTICAL
        setBackgroundColor(ZINC_950)
        // A clickable view consumes the taps it receives, so taps on empty parts of the page don't
        // reach views beneath it.
        isClickable = true

        val bar = LinearLayout(ctx).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(PlayerOverlay.ZINC_900)
        }
        val back = TextView(ctx).apply {
            text = "←"
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
            gravity = Gravity.CENTER
            background = ripple()
            contentDescription = host.strings().getString(R.string.licenses_back)
            setOnClickListener { back() }
        }
        bar.addView(back, LayoutParams(dp(56f), dp(56f)))
        titleView.apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        // Zero width with weight 1 gives the title whatever space the back arrow leaves, so long
        // titles ellipsize instead of pushing the bar wider.
        bar.addView(
            titleView,
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(16f) },
        )
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Zero height with weight 1 makes the scroll area fill everything below the bar.
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        showList()
    }

    private fun dp(v: Float) = (v * dp).toInt()

    /**
     * Uses padding rather than margins, so the dark background still draws behind the system bars
     * while the content moves clear of them.
     */
    fun setInsets(top: Int, bottom: Int) = setPadding(0, top, 0, bottom)

    /** Steps out of a document first, else asks the host to close the
     *  page. Returns true when the view consumed it. */
    fun back(): Boolean {
        return if (openFile != null) {
            showList()
            true
        } else {
            host.closeLicenses()
            // Returns false even though closeLicenses has already run, so the caller sees the back
            // press as not consumed by this view.
            false
        }
    }

    /**
     * Rebuilds the whole column on every call, so the switch re-reads the current stats setting
     * and no rows from a previous list are reused.
     */
    fun showList() {
        openFile = null
        val r = host.strings()
        titleView.text = r.getString(R.string.licenses_title)
        val col = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(0, dp(4f), 0, dp(16f))
        }
        // Playback stats opt-in as a switch row, on top of the list.
        col.addView(statsRow(r), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        col.addView(View(context).apply { setBackgroundColor(PlayerOverlay.ZINC_900) },
            LayoutParams(LayoutParams.MATCH_PARENT, dp(1f)).apply { topMargin = dp(4f) })
        col.addView(TextView(context).apply {
            text = r.getString(R.string.licenses_intro)
            setTextColor(ZINC_400)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setPadding(dp(20f), dp(12f), dp(20f), dp(8f))
        })
        // One tappable row per index entry, in file order; each row opens its own entry.
        entries.forEach { e ->
            val row = LinearLayout(context).apply {
                orientation = VERTICAL
                minimumHeight = dp(56f)
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(20f), dp(8f), dp(20f), dp(8f))
                background = ripple()
                setOnClickListener { showText(e) }
            }
            row.addView(TextView(context).apply {
                text = e.title
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            })
            if (e.licence.isNotEmpty()) row.addView(TextView(context).apply {
                text = e.licence
                setTextColor(ZINC_400)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            })
            col.addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        // A ScrollView takes a single direct child, so the old content must be removed before the
        // new column is added.
        scroll.removeAllViews()
        scroll.addView(col)
        scroll.scrollTo(0, 0)
    }

    private fun statsRow(r: Resources) = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(64f)
        setPadding(dp(20f), dp(10f), dp(12f), dp(10f))
        background = ripple()
        val texts = LinearLayout(context).apply { orientation = VERTICAL }
        texts.addView(TextView(context).apply {
            text = r.getString(R.string.stats_title)
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        })
        texts.addView(TextView(context).apply {
            text = r.getString(R.string.stats_hint)
            setTextColor(ZINC_400)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        })
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(12f) })
        val gate = Switch(context).apply {
            // The checked state is set before the listener is attached, so building the row does
            // not write the setting back to the host.
            isChecked = host.playbackStatsEnabled()
            contentDescription = r.getString(R.string.stats_title)
            setOnCheckedChangeListener { _, on -> host.setPlaybackStatsEnabled(on) }
        }
        addView(gate, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // A tap anywhere on the row toggles the switch, and that fires the same change listener
        // that updates the host.
        setOnClickListener { gate.toggle() }
    }

    fun showText(e: Entry) {
        openFile = e.file
        titleView.text = e.title
        // Reads the whole asset as UTF-8; any failure shows the file name and the exception in
        // place of the text instead of throwing.
        val body = try {
            context.assets.open("licenses/${e.file}").use {
                it.readBytes().toString(Charsets.UTF_8)
            }
        } catch (x: Exception) {
            "(${e.file}: $x)"
        }
        val textView = TextView(context).apply {
            text = LicenseText.reflow(body)
            setTextColor(ZINC_300)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            // Selectable so licence text can be copied.
            setTextIsSelectable(true)
            setPadding(dp(16f), dp(12f), dp(16f), dp(24f))
        }
        scroll.removeAllViews()
        scroll.addView(textView)
        scroll.scrollTo(0, 0)
    }

    /** Opens a file directly. Unknown files land on the list rather than
     *  showing a blank page. */
    fun open(file: String) {
        // Linear search by file name; if the index lists the same file twice, the first entry
        // wins.
        val e = entries.firstOrNull { it.file == file }
        if (e != null) showText(e) else showList()
    }

    private fun ripple() = RippleDrawable(
        ColorStateList.valueOf(Color.argb(51, 255, 255, 255)),
        null, null,
    )

    companion object {
        val ZINC_950 = Color.parseColor("#09090b")
        val ZINC_400 = Color.parseColor("#a1a1aa")
        val ZINC_300 = Color.parseColor("#d4d4d8")

        /** Reads licenses/index.txt: tab-separated file, title and optional
         *  licence name; blank lines and '#' comments are skipped. */
        fun readIndex(ctx: Context): List<Entry> = try {
            // Blank and '#' lines are dropped before splitting. '#' counts only in the first
            // column, so an indented '#' line is not skipped. Lines with fewer than two tab fields
            // are dropped, and any columns after the third are ignored. For example,
            // "a.txt<TAB>Lib" becomes Entry("a.txt", "Lib", "").
            ctx.assets.open("licenses/index.txt").bufferedReader().readLines()
                .filter { it.isNotBlank() && !it.startsWith("#") }
                .map { it.split('\t') }
                .filter { it.size >= 2 }
                .map { Entry(it[0].trim(), it[1].trim(), it.getOrElse(2) { "" }.trim()) }
        } catch (x: Exception) {
            // Any exception while opening or reading gives an empty list, never a partial one.
            emptyList()
        }
    }
}
