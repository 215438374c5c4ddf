/*
 * Keeps MainActivity.powerSave in step with PowerManager.isPowerSaveMode each time a broadcast
 * arrives.
 */
package club.calvavel.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager

/** Reports Battery Saver changes to the activity when the mode flips. */
internal class PowerSaveReceiver(
    private val powerManager: PowerManager,
    private val activity: MainActivity,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val on = powerManager.isPowerSaveMode
        // Re-reads the live mode instead of the intent and notifies only on a real change, so
        // repeated broadcasts do nothing.
        if (on != activity.powerSave) {
            activity.powerSave = on
            activity.powerInputChanged("power save -> $on")
        }
    }
}
