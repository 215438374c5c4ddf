/*
 * Full-screen launch overlay with a centered logo. It fades in an animated progress bar only after
 * PROGRESS_DELAY_MS, and can swap that bar for an error block with a retry button. The host calls
 * showError when loading fails and showLoading after a retry; dismiss fades the overlay out and
 * then removes it from its parent. The hiding flag is shared by the delayed reveal and dismiss, so
 * the bar never fades in once dismissal has begun and dismiss runs only once. The inner Bar sweeps
 * a gradient segment across a rounded track, driven by an animator that runs only while the bar is
 * attached and shown.
 */
package club.calvavel.android

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * onRetry is called on every tap of the retry button. The overlay changes none of its own state on
 * that tap; showLoading is what brings the bar back.
 */
class BootSplash(ctx: Context, private val onRetry: () -> Unit) : FrameLayout(ctx) {

    private val logo = ImageView(ctx)
    private val bar = Bar(ctx)
    private val error = LinearLayout(ctx)
    private val message = TextView(ctx)
    private val hint = TextView(ctx)
    private val retry = TextView(ctx)
    /**
     * Set by dismiss and never cleared.
     */
    private var hiding = false
    private val dp = resources.displayMetrics.density

    /**
     * Converts dp to pixels and truncates the result: 3dp at density 2.625 is 7.875, which becomes
     * 7 px.
     */
    private fun dp(v: Float) = (v * dp).toInt()

    init {
        setBackgroundColor(ctx.getColor(R.color.page_bg))
        // A clickable overlay consumes touches, so views beneath it get none until dismiss turns
        // this off.
        isClickable = true
        isFocusable = true
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        contentDescription = "CalvaVel"

        logo.setImageResource(R.drawable.ic_splash_logo)
        logo.scaleType = ImageView.ScaleType.FIT_CENTER
        logo.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(logo, LayoutParams(dp(LOGO_DP), dp(LOGO_DP), Gravity.CENTER))

        // Starts transparent even though its animator already runs once attached; the delayed post
        // at the end of init fades it in.
        bar.alpha = 0f
        // With centered gravity, FrameLayout adds topMargin to the centered position, so the bar's
        // center sits BELOW_LOGO_DP below the overlay's vertical center.
        addView(bar, LayoutParams(dp(112f), dp(3f), Gravity.CENTER).apply {
            topMargin = dp(BELOW_LOGO_DP)
        })

        error.orientation = LinearLayout.VERTICAL
        error.gravity = Gravity.CENTER_HORIZONTAL
        // Stays hidden until showError; showingError reads this visibility.
        error.visibility = View.GONE
        message.setTextColor(0xFFF4F4F5.toInt())
        message.textSize = 16f
        message.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        message.gravity = Gravity.CENTER
        hint.setTextColor(0xFFA1A1AA.toInt())
        hint.textSize = 13f
        hint.gravity = Gravity.CENTER
        retry.setTextColor(0xFFFFFFFF.toInt())
        retry.textSize = 15f
        retry.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        retry.gravity = Gravity.CENTER
        retry.minHeight = dp(44f)
        retry.setPadding(dp(28f), 0, dp(28f), 0)
        retry.background = GradientDrawable().apply {
            // A radius far above the 44dp minimum height gives fully rounded pill ends.
            cornerRadius = 999f
            setColor(ctx.getColor(R.color.brand_500))
        }
        retry.isClickable = true
        retry.isFocusable = true
        retry.setOnClickListener { onRetry() }
        error.addView(message, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        error.addView(hint, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(6f)
        })
        error.addView(retry, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(20f)
        })
        error.setPadding(dp(24f), 0, dp(24f), 0)
        // This gravity only sets the initial placement; onLayout overrides the block's vertical
        // position.
        addView(error, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.CENTER_HORIZONTAL))

        // Only reveal the progress bar if loading takes a noticeable time.
        bar.postDelayed({
            // Skips the reveal if dismissal has started or an error is already up, so a failure
            // reported within 400 ms never flashes the bar.
            if (!hiding && error.visibility != VISIBLE) bar.animate().alpha(1f).setDuration(250).start()
        }, PROGRESS_DELAY_MS)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Place the error block just below the vertical center, where the progress bar sits.
        val cy = (b - t) / 2 + dp(BELOW_LOGO_DP)
        // The error block's top edge lines up with the bar's center. At height 2000 px and density
        // 2.75, cy = 1000 + 198 = 1198.
        error.layout(error.left, cy, error.right, cy + error.measuredHeight)
    }

    fun showError(text: String, hintText: String, retryText: String) {
        // Cancelling stops any fade-in in progress, so the bar cannot become visible again behind
        // the error block.
        bar.animate().cancel()
        bar.alpha = 0f
        // INVISIBLE keeps the bar's layout slot, and Bar.onVisibilityChanged cancels its animator.
        bar.visibility = INVISIBLE
        message.text = text
        hint.text = hintText
        retry.text = retryText
        // GONE also removes the hint's space, so with an empty hint the retry button sits right
        // under the message.
        hint.visibility = if (hintText.isEmpty()) GONE else VISIBLE
        error.visibility = VISIBLE
    }

    /**
     * hiding is not checked here. Making the bar VISIBLE restarts its animator through
     * onVisibilityChanged.
     */
    fun showLoading() {
        error.visibility = GONE
        bar.visibility = VISIBLE
        bar.animate().alpha(1f).setDuration(150).start()
    }

    val showingError get() = error.visibility == VISIBLE

    /**
     * A second call while fading returns at once, and its then callback is never run.
     */
    fun dismiss(then: () -> Unit = {}) {
        if (hiding) return
        hiding = true
        // Lets touches reach the views beneath while the fade runs.
        isClickable = false
        animate().alpha(0f).setDuration(FADE_MS).withEndAction {
            (parent as? ViewGroup)?.removeView(this)
            then()
        }.start()
    }

    private class Bar(ctx: Context) : View(ctx) {
        private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x1FFFFFFF.toInt() }
        private val run = Paint(Paint.ANTI_ALIAS_FLAG)
        private val r = RectF()
        /**
         * Sweep phase from 0 to 1, set by the animator and read by onDraw.
         */
        private var t = 0f
        private val c0 = ctx.getColor(R.color.brand_500)
        private val c1 = ctx.getColor(R.color.brand_cyan)
        /**
         * Repeats from 0 every 1100 ms. Each update stores the value and redraws.
         */
        private val anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1100
            repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { t = it.animatedValue as Float; invalidate() }
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            anim.start()
        }

        override fun onDetachedFromWindow() {
            anim.cancel()
            super.onDetachedFromWindow()
        }

        override fun onVisibilityChanged(changedView: View, visibility: Int) {
            super.onVisibilityChanged(changedView, visibility)
            // Before attachment the animator is left alone; onAttachedToWindow starts it.
            if (!isAttachedToWindow) return
            // isShown also requires every ancestor to be visible.
            if (visibility == VISIBLE && isShown) {
                if (!anim.isStarted) anim.start()
            } else {
                anim.cancel()
            }
        }

        override fun onDraw(c: Canvas) {
            val w = width.toFloat()
            val h = height.toFloat()
            r.set(0f, 0f, w, h)
            c.drawRoundRect(r, h / 2, h / 2, track)
            val seg = w * 0.38f
            // The segment slides from fully off the left edge to fully off the right. At w = 300:
            // seg = 114, x goes from -114 at t = 0 to 93 at t = 0.5 and 300 at t = 1.
            val x = -seg + (w + seg) * t
            // The gradient spans exactly the segment, so it moves with it from c0 at the left to
            // c1 at the right.
            run.shader = LinearGradient(x, 0f, x + seg, 0f, c0, c1, Shader.TileMode.CLAMP)
            c.save()
            // Clipping keeps the partly outside segment within the track's rectangle as it enters
            // and leaves.
            c.clipRect(0f, 0f, w, h)
            r.set(x, 0f, x + seg, h)
            c.drawRoundRect(r, h / 2, h / 2, run)
            c.restore()
        }
    }

    companion object {
        const val FADE_MS = 200L
        const val PROGRESS_DELAY_MS = 400L
        const val LOGO_DP = 288f
        const val BELOW_LOGO_DP = 72f
    }
}
