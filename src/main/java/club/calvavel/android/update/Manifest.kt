/*
 * Immutable record of one release: version, platform, architecture, channel, file size and
 * SHA-256, notes and minimum requirements; minVersion and signingCertSha256 may be null.
 */
package club.calvavel.android.update

data class Manifest(
    val version: String,
    val platform: String,
    val arch: String,
    val channel: String,
    val file: String,
    val size: Long,
    val sha256: String,
    val notes: String,
    val mandatory: Boolean,
    val minVersion: String?,
    val publishedAt: String,
    val versionCode: Long,
    val minSdk: Int,
    val signingCertSha256: String?,
    val text: String
)
