/*
 * Plain immutable value pairing a version name and code with architecture, channel and SDK level.
 */
package club.calvavel.android.update

data class Installed(
    val versionName: String,
    val versionCode: Long,
    val arch: String,
    val channel: String,
    val sdkInt: Int
)
