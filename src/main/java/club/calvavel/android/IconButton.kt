/*
 * A clickable view that paints one of several white player-control glyphs. Each glyph is drawn in
 * a 24-unit coordinate space, scaled and centred into the view's smaller side. Filled buttons and
 * the two ten-second skip icons sit on a circular backdrop: the brand colour when `filled`,
 * otherwise translucent black. Setting `icon` to a different value triggers a redraw. The paints,
 * path and oval are reused on every draw.
 */
package club.calvavel.android

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

class IconButton(ctx: Context, icon: Icon, private val filled: Boolean) : View(ctx) {

    var icon: Icon = icon
        set(v) { if (field != v) { field = v; invalidate() } }

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = Color.WHITE }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Color.WHITE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = if (filled) PlayerOverlay.BRAND_500 else Color.argb(0x59, 0, 0, 0)
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
    }
    /**
     * Shared by every branch of `onDraw` and cleared at the start of each draw.
     */
    private val path = Path()
    private val oval = RectF()

    /**
     * Without clickable and focusable the view would get no press state, so `setPressed` would
     * never dim it.
     */
    init { isClickable = true; isFocusable = true }

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        alpha = if (pressed) 0.7f else 1f
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // Using the smaller side keeps the backdrop circle inside non-square bounds.
        val r = minOf(w, h) / 2f
        if (filled || icon == Icon.BACK10 || icon == Icon.FWD10) {
            c.drawCircle(w / 2, h / 2, r, bg)
        }
        // Example: a filled 100x80 view gives size 40, scale 40/24 ≈ 1.67, and an offset of (30,
        // 20).
        val size = minOf(w, h) * if (filled) 0.5f else 0.55f
        val s = size / 24f                      // scale 24-unit artwork to `size`
        // Save and restore keep the translate and scale from leaking into later drawing on this
        // canvas.
        c.save()
        c.translate((w - size) / 2, (h - size) / 2)
        c.scale(s, s)
        // Reset on every draw because the PIP and TRACKS branches leave the shared stroke paint at
        // 1.8.
        stroke.strokeWidth = 2f
        path.reset()
        when (icon) {
            Icon.PLAY -> {
                path.moveTo(8f, 5f); path.lineTo(19f, 12f); path.lineTo(8f, 19f); path.close()
                c.drawPath(path, fill)
            }
            Icon.PAUSE -> {
                c.drawRoundRect(6f, 5f, 10f, 19f, 1f, 1f, fill)
                c.drawRoundRect(14f, 5f, 18f, 19f, 1f, 1f, fill)
            }
            Icon.BACK10, Icon.FWD10 -> {
                val back = icon == Icon.BACK10
                // arc starts at 12 o'clock and sweeps ~290° (positive sweep = clockwise)
                oval.set(3f, 3.5f, 21f, 21.5f)
                c.drawArc(oval, -90f, if (back) 290f else -290f, false, stroke)
                // The arrowhead is centred on y 3.5, the arc's starting point at the top of the
                // oval. It points left (tip x 9) for back and right (tip x 15) for forward.
                if (back) {
                    path.moveTo(13.5f, 0.5f); path.lineTo(13.5f, 6.5f); path.lineTo(9f, 3.5f)
                } else {
                    path.moveTo(10.5f, 0.5f); path.lineTo(10.5f, 6.5f); path.lineTo(15f, 3.5f)
                }
                path.close(); c.drawPath(path, fill)
                // The size is in artwork units, and the canvas scale enlarges it. Centre alignment
                // places "10" around x 12.
                text.textSize = 7.5f
                c.drawText("10", 12f, 15.5f, text)
            }
            Icon.FULLSCREEN -> {
                // Each `moveTo` starts a separate open corner bracket. The brackets are stroked,
                // not closed or filled.
                path.moveTo(4f, 9f); path.lineTo(4f, 4f); path.lineTo(9f, 4f)
                path.moveTo(15f, 4f); path.lineTo(20f, 4f); path.lineTo(20f, 9f)
                path.moveTo(20f, 15f); path.lineTo(20f, 20f); path.lineTo(15f, 20f)
                path.moveTo(9f, 20f); path.lineTo(4f, 20f); path.lineTo(4f, 15f)
                c.drawPath(path, stroke)
            }
            Icon.EXIT_FULLSCREEN -> {
                // The same four corners, with each bracket's vertex moved inward so the corners
                // point toward the centre.
                path.moveTo(4f, 9f); path.lineTo(9f, 9f); path.lineTo(9f, 4f)
                path.moveTo(15f, 4f); path.lineTo(15f, 9f); path.lineTo(20f, 9f)
                path.moveTo(20f, 15f); path.lineTo(15f, 15f); path.lineTo(15f, 20f)
                path.moveTo(9f, 20f); path.lineTo(9f, 15f); path.lineTo(4f, 15f)
                c.drawPath(path, stroke)
            }
            Icon.NEXT -> {
                path.moveTo(6f, 6f); path.lineTo(15f, 12f); path.lineTo(6f, 18f); path.close()
                c.drawPath(path, fill)
                c.drawRoundRect(16f, 6f, 18.5f, 18f, 1f, 1f, fill)
            }
            Icon.PIP -> {
                // A thinner outline is used for the framed icons.
                stroke.strokeWidth = 1.8f
                c.drawRoundRect(3f, 5f, 21f, 19f, 2.5f, 2.5f, stroke)
                c.drawRoundRect(12f, 11.5f, 18.5f, 16.5f, 1f, 1f, fill)
            }
            Icon.TRACKS -> {
                stroke.strokeWidth = 1.8f
                c.drawRoundRect(3f, 5f, 21f, 19f, 2.5f, 2.5f, stroke)
                path.moveTo(6.5f, 11f); path.lineTo(10.5f, 11f)
                path.moveTo(13f, 11f);   path.lineTo(17.5f, 11f)
                path.moveTo(6.5f, 15f);  path.lineTo(15f, 15f)
                c.drawPath(path, stroke)
            }
        }
        c.restore()
    }
}
