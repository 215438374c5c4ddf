package club.calvavel.android

import android.content.Context
import java.io.File
import java.security.SecureRandom

// Usage telemetry helpers: field validation, the `app` report block and the install id.
// The install id lives under noBackupFilesDir, not filesDir, so it is excluded from backups.
object Telemetry {
    const val PREF = "playbackStats"
    const val PLATFORM = "android"

    private val ABIS = setOf("arm64-v8a", "armeabi-v7a", "x86_64")
    private val VERSION = Regex("""\d{1,4}\.\d{1,4}\.\d{1,4}""")
    private val INSTALL_ID = Regex("""[0-9a-f]{32}""")

    /** Accept only a known ABI / a dotted numeric version; null otherwise. */
    fun arch(abi: String?): String? = abi?.takeIf { it in ABIS }
    fun version(versionName: String?): String? = versionName?.takeIf { VERSION.matches(it) }

    /** True only for a non-debug, [built] app with a valid ABI and version. */
    fun allowed(debug: Boolean, built: Boolean, abi: String?, versionName: String?): Boolean =
        !debug && built && arch(abi) != null && version(versionName) != null

    /** `app.{version, platform, arch}` — the dimensions every report carries. Null (so
     *  "send nothing") when either is out of contract. */
    fun app(abi: String?, versionName: String?): Map<String, String>? {
        val a = arch(abi) ?: return null
        val v = version(versionName) ?: return null
        return mapOf("version" to v, "platform" to PLATFORM, "arch" to a)
    }

    /** A fresh random install id: 32 lowercase hex chars (= the `[0-9a-f]{32}` contract). */
    fun newInstallId(rnd: SecureRandom = SecureRandom()): String =
        ByteArray(16).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    fun isInstallId(s: String?): Boolean = s != null && INSTALL_ID.matches(s)

    fun dir(ctx: Context): File = File(ctx.noBackupFilesDir, "telemetry")

    fun installId(ctx: Context): String = installId(dir(ctx))

    /** Read the stored install id under [dir], or create one. The write goes through a temp
     *  file + rename, falling back to a direct write when the rename fails. */
    fun installId(dir: File): String {
        val file = File(dir, "install-id")
        // A missing or unreadable file yields "", which fails the format check.
        val existing = runCatching { file.readText().trim() }.getOrDefault("")
        // Only a well-formed id is reused. Anything else, including a damaged file, is replaced
        // with a fresh id.
        if (isInstallId(existing)) return existing
        val fresh = newInstallId()
        dir.mkdirs()
        val tmp = File(dir, "install-id.tmp")
        tmp.writeText(fresh)
        // If the rename fails, the id is written directly and the temp file is dropped.
        if (!tmp.renameTo(file)) { file.writeText(fresh); tmp.delete() }
        return fresh
    }
}
