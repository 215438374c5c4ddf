package club.calvavel.android.update

import android.util.Log

/**
 * A thin seam around the native `ahverify` library: one function, verify,
 * that returns true only for a genuine signature.
 *
 * Why a seam: production goes through the JNI [nativeVerify]; other callers can substitute [Ed25519Verifier].
 */
object Ed25519 : Ed25519Verifier {
    private const val TAG = "ahd-update"

    // Tri-state so a failed load isn't retried (and re-logged) on every call: 0 = not yet tried, 1 = loaded, -1 = failed.
    @Volatile private var state: Int = 0

    /** Try to load the native library once. Called lazily from [verify]; it is `false` where the library could not be loaded. */
    @Synchronized
    fun load(): Boolean {
        // Runs under the object's lock, so concurrent first calls load the library at most once.
        if (state == 0) {
            state = try {
                System.loadLibrary("ahverify")
                // Log the library's version once, next to the update lines.
                Log.i(TAG, "update: verifier ${nativeLibraryVersion()}")
                1
            } catch (e: Throwable) {
                // UnsatisfiedLinkError is an Error, not an Exception, hence the Throwable catch.
                Log.e(TAG, "update: ERROR verifier library not loaded: $e")
                -1
            }
        }
        return state == 1
    }

    /** True only for a valid signature; anything malformed, forged, or unverifiable is false. */
    override fun verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
        // Without the library every signature is rejected, never accepted unchecked.
        if (!load()) return false
        val result = nativeVerify(publicKey, message, signature)
        // Log only when we couldn't CHECK (a negative result). A checked mismatch is not logged.
        if (result < 0) Log.w(TAG, "update: verifier could not check (key ${publicKey.size} B, signature ${signature.size} B)")
        // Only 1 passes; 0 (mismatch) and negative (could not check) both return false.
        return result == 1
    }

    @JvmStatic
    private external fun nativeVerify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Int

    /** The native library's own name and version - the provenance line for the update log. */
    @JvmStatic
    external fun nativeLibraryVersion(): String?
}
