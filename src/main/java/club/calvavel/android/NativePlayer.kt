/*
 * Loads the native player libraries once and exposes the JNI entry points that the app uses to
 * drive it. load tries each supported ABI for Qt6Core and then loads ahplayer; the result is kept
 * in loaded and loadError. control wraps nativeControl and does nothing until loading has
 * succeeded.
 */
package club.calvavel.android

import android.os.Build
import android.util.Log
import android.view.Surface

import org.json.JSONObject

/**
 * Loader + JNI surface for the ahplayer backend. Qt6Core is loaded under its
 * `Qt6Core_<abi>` name, so the suffix must match this process's ABI.
 */
object NativePlayer {

    /**
     * This is passed to nativeInit, and the backend delivers its messages through it as JSON
     * bytes.
     */
    interface Listener {
        /** Backend -> app message as JSON bytes. */
        fun onNativeMessage(json: ByteArray)
    }

    /**
     * Volatile, so a successful load is seen by other threads calling control.
     */
    @Volatile var loaded = false
        private set
    /**
     * This holds the text of the last failure; it stays null until a load fails.
     */
    var loadError: String? = null
        private set

    /** Loads Qt6Core for the first supported ABI that has it, then ahplayer. */
    fun load(): Boolean {
        if (loaded) return true
        try {
            // ABIs are tried in the device's preference order, and the first Qt6Core that loads
            // gives the suffix; if none loads, the throw is caught below.
            val abi = Build.SUPPORTED_ABIS.firstOrNull { a ->
                try {
                    System.loadLibrary("Qt6Core_$a")
                    true
                } catch (e: UnsatisfiedLinkError) {
                    false
                }
            } ?: throw UnsatisfiedLinkError(
                "no Qt6Core for ${Build.SUPPORTED_ABIS.joinToString()}"
            )
            // If this fails, loaded stays false and a later call tries the whole sequence again.
            System.loadLibrary("ahplayer")
            loaded = true
            Log.i("ahd", "native: Qt6Core_$abi + ahplayer loaded")
            return true
        } catch (t: Throwable) {
            loadError = t.toString()
            return false
        }
    }

    @JvmStatic external fun nativeInit(cfg: String, listener: Listener): Boolean
    @JvmStatic external fun nativeControl(cmd: String, json: String)
    @JvmStatic external fun nativeSnapshot(): DoubleArray?
    @JvmStatic external fun nativeSurfaceSize(w: Int, h: Int)
    @JvmStatic external fun nativeAttachSurface(surface: Surface)
    @JvmStatic external fun nativeDetachSurface()
    @JvmStatic external fun nativeVersions(): String
    @JvmStatic external fun nativeCapabilities(): String
    @JvmStatic external fun nativePageCall(method: String, args: String, origin: String)

    /** Sends a command with a JSON-object argument string; does nothing until loaded. */
    fun control(cmd: String, json: JSONObject = JSONObject()) {
        // The JSON object is sent as its string form, and commands are dropped without notice
        // while the libraries are not loaded.
        if (loaded) nativeControl(cmd, json.toString())
    }
}
