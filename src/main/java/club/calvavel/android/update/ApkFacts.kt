package club.calvavel.android.update

/** What we know about one APK: its package name, version, signing certificates, signing lineage and target SDK. */
data class ApkFacts(
    val packageName: String?,
    val versionCode: Long,
    val versionName: String?,
    val signers: List<String>,
    val lineage: List<String> = emptyList(),
    val targetSdk: Int = 0,
)
