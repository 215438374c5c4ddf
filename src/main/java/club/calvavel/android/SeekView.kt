package club.calvavel.android

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View

/** Custom seek bar: a thin track + buffered segment + progress fill, and a brand-coloured
 * thumb inside a white ring. Dragging sets a preview; release commits the seek, while a
 * cancelled drag reports the current position without committing. */
class SeekView(ctx: Context) : View(ctx) {
    interface Listener { fun onScrubStart(); fun onScrubMove(t: Double); fun onScrubEnd(t: Double, commit: Boolean) }

    var listener: Listener? = null
    private val density = resources.displayMetrics.density
    private val pad = 10f * density
    private var dur = 0.0; private var pos = 0.0; private var bufStart = 0.0; private var bufEnd = 0.0
    var preview = -1.0   // time under the finger while dragging, else -1
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(77, 255, 255, 255) }
    private val buffered = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(140, 255, 255, 255) }
    private val played = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = PlayerOverlay.BRAND_500 }
    private val thumb = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = PlayerOverlay.BRAND_400 }
    private val thumbRing = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    fun set(position: Double, duration: Double, start: Double, end: Double) {
        // Skip the invalidate when nothing moved by a whole pixel and the duration is unchanged.
        val before = longArrayOf(px(pos), px(bufStart), px(bufEnd)); val durChanged = duration != dur
        pos = position; dur = duration; bufStart = start; bufEnd = end
        if (durChanged || before[0] != px(pos) || before[1] != px(bufStart) || before[2] != px(bufEnd)) invalidate()
    }
    private fun px(t: Double) = xOf(t).toLong()

    private fun xOf(t: Double): Float {
        val w = width.toFloat()
        // Maps time to x inside the padding. With pad 10, width 300 and t = 30 of dur = 120: 10 +
        // 280 × 0.25 = 80. With dur ≤ 0 this gives pad.
        return pad + if (dur > 0) ((w - 2 * pad) * (t / dur).coerceIn(0.0, 1.0)).toFloat() else 0f
    }
    /**
     * Inverse of xOf, clamped to [0, dur]. With no duration it returns 0.
     */
    private fun tOf(x: Float): Double =
        if (dur > 0) (((x - pad) / (width - 2 * pad)).coerceIn(0f, 1f) * dur) else 0.0

    /**
     * preview ≥ 0 means a drag is in progress, so the thumb follows the finger rather than
     * playback.
     */
    fun thumbX(): Float = xOf(if (preview >= 0) preview else pos)

    override fun onDraw(c: Canvas) {
        val cy = height / 2f
        fun round(x0: Float, x1: Float, y: Float, paint: Paint) {
            c.drawRoundRect(x0, y - 3f * density / 2f, x1, y + 3f * density / 2f, 3f * density, 3f * density, paint)
        }
        round(pad, width - pad, cy, track)
        if (dur > 0 && bufEnd > bufStart) round(xOf(bufStart), xOf(bufEnd), cy, buffered)
        val px = thumbX()
        round(pad, px, cy, played)
        // Ring-then-fill thumb; a drag in progress enlarges it.
        val r = (if (preview >= 0) 8f else 6f) * density
        c.drawCircle(px, cy, r + 1.5f * density, thumbRing)
        c.drawCircle(px, cy, r, thumb)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Without a duration there is nothing to seek. Touches are still consumed so they don't
        // fall through.
        if (dur <= 0) return true
        when (e.actionMasked) {
            // Stops a scrolling parent from intercepting the horizontal drag.
            MotionEvent.ACTION_DOWN -> { parent.requestDisallowInterceptTouchEvent(true); preview = tOf(e.x); listener?.onScrubStart(); invalidate() }
            MotionEvent.ACTION_MOVE -> { preview = tOf(e.x); listener?.onScrubMove(preview); invalidate() }
            // The commit uses the lift-off position, not the last preview.
            MotionEvent.ACTION_UP -> { val t = tOf(e.x); preview = -1.0; listener?.onScrubEnd(t, true); invalidate() }
            // A cancelled drag reports the current position with commit = false, so no seek
            // happens.
            MotionEvent.ACTION_CANCEL -> { preview = -1.0; listener?.onScrubEnd(pos, false); invalidate() }
        }
        return true
    }
}
