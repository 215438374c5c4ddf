package club.calvavel.android

import android.content.Context
import android.view.OrientationEventListener

/**
 * Detect a sustained tilt back to an upright (portrait) hold while
 * we're fullscreen, after the device was seen in landscape.
 *
 * The delay is the debounce: a brief upright glance while the phone is still
 * rotating to land elsewhere is cancelled the instant it tilts again; only a
 * held upright tilt survives 600 ms and triggers the exit.
 */
internal class TiltOrientationListener(private val activity: MainActivity) :
    OrientationEventListener(activity) {
    override fun onOrientationChanged(deg: Int) {
        // The listener reports unknown when the device lies flat, so that reading is skipped.
        if (deg == OrientationEventListener.ORIENTATION_UNKNOWN) return
        // Tilt is ignored outside fullscreen, in picture-in-picture, or while an exit is already
        // underway.
        if (!activity.fullscreen || activity.pip || activity.leavingFs != 0) return
        // Upright = portrait, within ±20° of the axis.
        val upright = deg !in 21..339
        // Only a tilt we actually saw pass through landscape (60-120° /
        // 240-300°), not the phone just resting upright before going
        // fullscreen, may trigger the exit.
        if (deg in 60..120 || deg in 240..300) activity.tiltSawLandscape = true
        when {
            // The tiltUpright flag stops each further upright reading from re-posting the exit.
            // Without it the 600 ms timer would restart and might never fire.
            upright && activity.tiltSawLandscape -> if (!activity.tiltUpright) {
                activity.tiltUpright = true
                activity.main.postDelayed(activity.tiltExit, MainActivity.TILT_EXIT_MS)
            }
            // Moved off upright, cancel the pending exit (abort the glance).
            activity.tiltUpright -> {
                activity.tiltUpright = false
                activity.main.removeCallbacks(activity.tiltExit)
            }
        }
    }
}
