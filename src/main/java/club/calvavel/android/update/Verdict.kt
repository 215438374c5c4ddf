package club.calvavel.android.update

/**
 * evaluate() checks in this order: Rejected, NotNewer, NeedsNewerAndroid, ManualOnly, then Offer.
 */
sealed class Verdict {
    data class Offer(val manifest: Manifest) : Verdict()
    /** Newer, but this device is below the manifest's minSdk. */
    data class NeedsNewerAndroid(val manifest: Manifest) : Verdict()
    /**
     * The installed version is below the manifest's minVersion.
     */
    data class ManualOnly(val manifest: Manifest) : Verdict()
    data class NotNewer(val manifest: Manifest) : Verdict()
    data class Rejected(val reason: String) : Verdict()
}
