package club.calvavel.android.update

import java.util.Base64
import org.json.JSONObject

/**
 * The rules for the self-update path: reading the manifest, deciding whether
 * it is an update for this build, and checking the downloaded APK against it.
 */
object UpdateRules {

    /**
     * A manifest for any other platform is rejected in evaluate().
     */
    const val PLATFORM = "android"
    /**
     * A manifest with this arch matches an installed build of any arch.
     */
    const val UNIVERSAL = "universal"

    val ARCHES = setOf("arm64-v8a", "armeabi-v7a", "x86_64")

    val CHANNELS = setOf("stable", "beta")

    /** The highest versionCode a manifest may carry. */
    const val VERSION_CODE_MAX = 2_100_000_000L

    /** 4 GiB, the largest APK size a manifest may give. */
    const val MAX_SIZE = 1L shl 32

    /** The longest release notes a manifest may carry. */
    const val NOTES_MAX = 10_000

    /** `MAJOR.MINOR.PATCH`, each part up to nine digits without a leading zero. */
    private val SEMVER = Regex("""^(0|[1-9]\d{0,8})\.(0|[1-9]\d{0,8})\.(0|[1-9]\d{0,8})$""")

    fun parseSemver(s: String?): IntArray? {
        if (s == null) return null
        val m = SEMVER.matchEntire(s) ?: return null
        // Nine digits at most, so toInt() cannot overflow: 999999999 is below Int.MAX_VALUE.
        return IntArray(3) { m.groupValues[it + 1].toInt() }
    }

    /** Negative when a is the older release. */
    fun compareSemver(a: IntArray, b: IntArray): Int {
        for (i in 0 until 3) {
            // Major decides first, then minor, then patch: 1.10.0 is newer than 1.9.9.
            if (a[i] != b[i]) return a[i].compareTo(b[i])
        }
        return 0
    }

    /**
     * Null when either side is not MAJOR.MINOR.PATCH.
     */
    fun compareVersions(a: String, b: String): Int? {
        val x = parseSemver(a) ?: return null
        val y = parseSemver(b) ?: return null
        return compareSemver(x, y)
    }

    /** The stable channel adds no suffix to the name; any other channel does. */
    fun expectedFileName(version: String, arch: String, channel: String): String {
        // Version 1.2.3, x86_64 and stable give "CalvaVel-1.2.3-android-x86_64.apk"; beta adds
        // "-beta" before ".apk".
        val beta = if (channel == "stable") "" else "-$channel"
        return "CalvaVel-$version-android-$arch$beta.apk"
    }

    /**
     * The signature is checked over [manifestText] exactly as it came down, and
     * only then is anything parsed.
     */
    fun verifyAndParse(
        manifestText: String,
        signatureB64: String,
        publicKey: ByteArray,
        verifier: Ed25519Verifier,
    ): Manifest {
        val sig = try {
            Base64.getDecoder().decode(signatureB64)
        } catch (e: IllegalArgumentException) {
            // Decoding errors leave as IllegalArgumentException, like every other failure here.
            throw IllegalArgumentException("signature is not base64")
        }
        require(sig.size == 64) { "signature is ${sig.size} bytes, expected 64" }
        require(publicKey.size == 32) { "public key is ${publicKey.size} bytes, expected 32" }
        // The signature covers the UTF-8 bytes of the text as received, so re-serialized JSON
        // would not verify.
        require(verifier.verify(publicKey, manifestText.toByteArray(Charsets.UTF_8), sig)) {
            "signature does not match"
        }
        return parse(manifestText)
    }

    /** Parses without checking a signature; see [verifyAndParse]. */
    fun parse(text: String): Manifest {
        val o = try {
            JSONObject(text)
        } catch (e: Exception) {
            // Syntax errors, and text that is not an object, both surface as
            // IllegalArgumentException.
            throw IllegalArgumentException("manifest is not a JSON object")
        }
        fun str(k: String): String {
            require(o.has(k)) { "$k missing" }
            // No coercion: a number where a string is expected is rejected.
            return o.get(k) as? String ?: throw IllegalArgumentException("$k is not a string")
        }
        fun opt(k: String): String? {
            // An explicit JSON null counts the same as an absent key.
            if (!o.has(k) || o.isNull(k)) return null
            return o.get(k) as? String ?: throw IllegalArgumentException("$k is not a string")
        }
        fun num(k: String): Long {
            require(o.has(k)) { "$k missing" }
            return when (val v = o.get(k)) {
                is Int -> v.toLong()
                is Long -> v
                // Doubles are rejected, even integral ones.
                else -> throw IllegalArgumentException("$k is not an integer")
            }
        }
        fun bool(k: String): Boolean {
            require(o.has(k)) { "$k missing" }
            return o.get(k) as? Boolean ?: throw IllegalArgumentException("$k is not a boolean")
        }

        // minVersion must be present, though it may be null.
        require(o.has("minVersion")) { "minVersion missing" }

        val version = str("version")
        require(parseSemver(version) != null) { "version $version is not MAJOR.MINOR.PATCH" }

        // Platform, arch and channel are checked against this build in evaluate().
        val platform = str("platform")
        val arch = str("arch")
        val channel = str("channel")

        val file = str("file")
        require(isValidFileName(file)) { "file name $file not allowed" }

        val size = num("size")
        // Zero is rejected, and at most 4294967296 bytes are allowed.
        require(size in 1..MAX_SIZE) { "size $size out of range" }

        val sha256 = str("sha256")
        require(HEX64.matches(sha256)) { "sha256 is not 64 lower-case hex" }

        val notes = str("notes")
        require(notes.length <= NOTES_MAX) { "notes longer than $NOTES_MAX" }

        val mandatory = bool("mandatory")

        val minVersion = opt("minVersion")
        if (minVersion != null) {
            require(parseSemver(minVersion) != null) {
                "minVersion $minVersion is not MAJOR.MINOR.PATCH"
            }
        }

        // Only checked to be a string; its format is not checked.
        val publishedAt = str("publishedAt")

        val code = num("versionCode")
        require(code in 1..VERSION_CODE_MAX) { "versionCode $code out of range" }
        val minSdk = num("minSdk")
        // This range also makes the later toInt() lossless.
        require(minSdk in 1..1000) { "minSdk $minSdk out of range" }

        // Optional; when set, the APK must be signed by this certificate.
        val signingCert = opt("signingCertSha256")
        if (signingCert != null) {
            require(HEX64.matches(signingCert)) {
                "signingCertSha256 is not 64 lower-case hex"
            }
        }

        return Manifest(
            version = version,
            platform = platform,
            arch = arch,
            channel = channel,
            file = file,
            size = size,
            sha256 = sha256,
            notes = notes,
            mandatory = mandatory,
            minVersion = minVersion,
            publishedAt = publishedAt,
            versionCode = code,
            minSdk = minSdk.toInt(),
            signingCertSha256 = signingCert,
            text = text,
        )
    }

    /**
     * The first character must be a letter or digit, and names are at most 155 characters.
     */
    private val FILE = Regex("""^[A-Za-z0-9][A-Za-z0-9._-]{0,150}\.apk$""")
    private val HEX64 = Regex("""^[0-9a-f]{64}$""")

    /**
     * The pattern allows dots, so ".." is excluded separately; slashes never match.
     */
    fun isValidFileName(f: String): Boolean = FILE.matches(f) && ".." !in f

    fun evaluate(m: Manifest, me: Installed): Verdict {
        if (m.platform != PLATFORM) return Verdict.Rejected("platform ${m.platform}")
        if (m.arch != me.arch && m.arch != UNIVERSAL)
            return Verdict.Rejected("arch ${m.arch}, this build is ${me.arch}")
        if (m.channel != me.channel)
            return Verdict.Rejected("channel ${m.channel}, this build is ${me.channel}")

        // Beta 1.2.3 on arm64-v8a must be named "CalvaVel-1.2.3-android-arm64-v8a-beta.apk".
        val named = expectedFileName(m.version, m.arch, m.channel)
        if (m.file != named) return Verdict.Rejected("file ${m.file}, expected $named")

        // An unparsable installed version is rejected rather than offered.
        val inst = parseSemver(me.versionName)
            ?: return Verdict.Rejected("installed versionName ${me.versionName} is not MAJOR.MINOR.PATCH")

        // An update must be newer in both version and versionCode.
        val off = parseSemver(m.version)!!
        // The !! above cannot throw because parse() validated version. An equal version with a
        // higher versionCode is still NotNewer.
        if (compareSemver(off, inst) <= 0 || m.versionCode <= me.versionCode)
            return Verdict.NotNewer(m)

        // Checked only after the manifest is known to be newer.
        if (me.sdkInt < m.minSdk) return Verdict.NeedsNewerAndroid(m)

        val min = m.minVersion?.let { parseSemver(it) }
        // A null minVersion never forces ManualOnly.
        if (min != null && compareSemver(inst, min) < 0) return Verdict.ManualOnly(m)

        return Verdict.Offer(m)
    }

    /** Why the downloaded APK may not be installed, or null when it may. */
    fun checkApk(
        apk: ApkFacts,
        m: Manifest,
        installedSigners: List<String>,
        expectedPackage: String,
    ): String? {
        if (apk.packageName != expectedPackage)
            return "package ${apk.packageName}, expected $expectedPackage"
        if (apk.versionCode != m.versionCode)
            return "versionCode ${apk.versionCode}, manifest ${m.versionCode}"
        if (apk.versionName != m.version)
            return "versionName ${apk.versionName}, manifest ${m.version}"
        // Checked before the pin, so an unsigned APK always fails here.
        if (apk.signers.isEmpty()) return "no signing certificate"

        val pinned = m.signingCertSha256
        if (pinned != null && pinned !in apk.signers)
            // Fingerprints are cut to 16 characters for the message.
            return "signed by ${apk.signers.joinToString { it.take(16) }}, manifest says ${pinned.take(16)}"

        // Refuses when there is nothing to compare against.
        if (installedSigners.isEmpty()) return "the installed app's certificate is unknown"

        // Several installed signers must match exactly; a single one may also
        // appear only in the APK's rotation lineage.
        val matches = if (installedSigners.size > 1) {
            // A set comparison, so order and duplicates do not matter.
            installedSigners.toSet() == apk.signers.toSet()
        } else {
            installedSigners[0] in apk.signers || installedSigners[0] in apk.lineage
        }
        if (!matches)
            return "signed by ${apk.signers.joinToString { it.take(16) }}, not by the installed app's " +
                installedSigners.joinToString { it.take(16) }

        return null
    }

    fun hex(b: ByteArray): String {
        val s = StringBuilder(b.size * 2)
        for (x in b) {
            s.append("0123456789abcdef"[x.toInt() shr 4 and 0xf])
            s.append("0123456789abcdef"[x.toInt() and 0xf])
        }
        return s.toString()
    }

    /** The marketing version, translating the API level. */
    fun androidName(sdk: Int): String = when (sdk) {
        in 1..25 -> "7.1"; 26 -> "8.0"; 27 -> "8.1"; 28 -> "9"; 29 -> "10"
        30 -> "11"; 31 -> "12"; 32 -> "12L"; else -> "${sdk - 20}"
    }
}
