package club.calvavel.android

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View

/**
 * A radial ripple drawn at a tapped edge, with an "+/-<n>" label — the double-tap-to-seek
 * feedback. A View (not Compose): redraws on an invalidating animator.
 */
class RippleView(ctx: Context) : View(ctx) {
    // Resources for localized labels; without them a plain "+/-<n>" label is drawn.
    var strings: Resources? = null

    private val density = resources.displayMetrics.density
    private val disc = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textAlign = Paint.Align.CENTER; typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        setShadowLayer(4f * density, 0f, 0f, Color.argb(179, 0, 0, 0))
    }
    private var side = 0   // -1 left / +1 right
    private var fade = 0f
    private var total = 0
    private var lastAt = 0L

    // Fades the ripple out over 400ms once its start delay has passed.
    private val anim = ValueAnimator.ofFloat(1f, 0f).apply {
        duration = 400
        addUpdateListener { fade = it.animatedValue as Float; invalidate() }
    }

    /** Show a ripple for a double tap; the count grows by 10 on rapid repeats on the same side.
     *  The fade starts 600ms plus [holdMs] later. Returns [total]. */
    fun trigger(s: Int, holdMs: Long = 0L): Int {
        val now = SystemClock.uptimeMillis()
        // A tap on the same side within 1200ms of the last one adds 10 (10, 20, 30…). A tap on the
        // other side, or a later one, resets the count to 10.
        total = if (s == side && now - lastAt < 1200L) total + 10 else 10
        // The animator is cancelled before fade is reset, so a pending update from the old fade
        // cannot overwrite fade = 1.
        side = s; lastAt = now; anim.cancel(); fade = 1f; invalidate()
        anim.startDelay = 600 + holdMs
        anim.start()
        return total
    }

    override fun onDraw(c: Canvas) {
        // side stays 0 until the first trigger, so nothing is drawn before then.
        if (fade <= 0f || side == 0) return
        val w = width.toFloat(); val h = height.toFloat()
        val cy = h / 2f
        // The disc is at most alpha 89 and scales down to 0 with the fade.
        disc.color = Color.argb((89 * fade).toInt(), 0, 0, 0)
        val r = h * 0.9f
        // The centre sits 0.35r beyond the edge, so only part of the disc shows. For example, h =
        // 200 gives r = 180 and cx = -63 on the left.
        val cx = if (side < 0) -r * 0.35f else w + r * 0.35f
        c.drawCircle(cx, cy, r, disc)
        text.alpha = (255 * fade).toInt(); text.textSize = 15f * density
        val label = strings?.getString(
            if (side < 0) R.string.player_seek_back else R.string.player_seek_fwd, total
        ) ?: "${if (side < 0) "-" else "+"}${total}"
        c.drawText(label, w * (if (side < 0) 0.18f else 0.82f), cy + 5f * density, text)
    }
}
