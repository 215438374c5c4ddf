package club.calvavel.android.update

import android.os.SystemClock

/** Mutable, process-wide facts about the app's own lifecycle, shared across the process.
 *
 *  `@Volatile` so every thread sees the latest value of each flag.
 */
object AppPresence {
    /** True while the activity is alive. */
    @Volatile var activityAlive: Boolean = false

    /** Resumed right now. */
    @Volatile var visible: Boolean = false

    /** A player is open. */
    @Volatile var playbackOpen: Boolean = false

    /** elapsedRealtime of the last moment the app stopped being active. 0 until the first such moment.
     *
     *  Elapsed, not wall-clock, so that the user adjusting the clock doesn't shift it. */
    @Volatile var lastActiveAt: Long = 0L

    /** Call when the user clearly stops using the app; stamps [lastActiveAt] with the current elapsed time. */
    fun markActiveEnded() {
        // elapsedRealtime counts from boot, including deep sleep, so a stamp is positive and never
        // collides with the 0 sentinel; stamped at 10000 and read at 70000, sinceActiveMs gives
        // 60000.
        lastActiveAt = SystemClock.elapsedRealtime()
    }

    /** Elapsed since the last active period ended, or MAX_VALUE if no active period has ended yet. */
    fun sinceActiveMs(): Long = if (lastActiveAt == 0L) Long.MAX_VALUE else SystemClock.elapsedRealtime() - lastActiveAt
}
