/*
 * Checks the update manifest from text to verdict and the downloaded APK against it. A base
 * manifest that passes is varied one field at a time through text, and bad and verdict turn parse
 * failures into their messages and results into verdicts. The signature test shows that
 * verifyAndParse checks the exact bytes received before parsing. The checkApk test shows that an
 * APK must match the manifest's package and versions and be signed by the installed signer, or by
 * a newer one whose lineage holds it.
 */
package club.calvavel.android.update

import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The manifest's signature, schema and verdict, and the downloaded APK's identity. */
@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
  /**
   * Every key parse requires, including minVersion and notes even when null or empty. The file
   * name follows name-version-platform-arch, and evaluate rejects a mismatch.
   */
  private val base = linkedMapOf<String, Any?>(
    "version" to "1.2.3", "platform" to "android", "arch" to "universal", "channel" to "stable",
    "file" to "CalvaVel-1.2.3-android-universal.apk", "size" to 1000, "sha256" to "a".repeat(64), "notes" to "",
    "mandatory" to false, "minVersion" to null, "publishedAt" to "2026-01-01T00:00:00Z", "versionCode" to 123, "minSdk" to 26,
  )
  /**
   * One version below the base manifest, on arm64-v8a, where a universal file is offered. Its last
   * value, 35, sits below the minSdk 36 that the evaluate test uses.
   */
  private val me = Installed("1.2.2", 122, "arm64-v8a", "stable", 35)

  /** The base manifest with changes; Unit drops a key. */
  private fun text(vararg change: Pair<String, Any?>): String {
    val o = JSONObject()
    // Changes override base keys, Unit leaves a key out, and null is written as JSON null so the
    // key stays present.
    for ((k, v) in base + change) if (v != Unit) o.put(k, v ?: JSONObject.NULL)
    return o.toString()
  }

  /**
   * Returns null when parse accepts, else the IllegalArgumentException's message; other exceptions
   * still fail the test.
   */
  private fun bad(text: String): String? =
    try { UpdateRules.parse(text); null } catch (e: IllegalArgumentException) { e.message }

  private fun bad(vararg change: Pair<String, Any?>) = bad(text(*change))

  private fun verdict(vararg change: Pair<String, Any?>, who: Installed = me) =
    UpdateRules.evaluate(UpdateRules.parse(text(*change)), who)

  @Test
  fun signatureIsCheckedOverTheTextAsReceived() {
    val kp = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    // The X.509 encoding of an Ed25519 public key ends with the 32 raw key bytes, which
    // verifyAndParse takes.
    val key = kp.public.encoded.takeLast(32).toByteArray()
    val t = text()
    val sig = Signature.getInstance("Ed25519").run { initSign(kp.private); update(t.toByteArray()); sign() }
    val b64 = Base64.getEncoder().encodeToString(sig)
    fun rejected(text: String, s: String, k: ByteArray) =
      try { UpdateRules.verifyAndParse(text, s, k, Ed25519); null } catch (e: IllegalArgumentException) { e.message }
    assertEquals("1.2.3", UpdateRules.verifyAndParse(t, b64, key, Ed25519).version)
    assertEquals("signature does not match", rejected(t.replace("1.2.3", "1.2.4"), b64, key))
    // A leading space fails, so the signature covers the text as received, not a re-serialized
    // form.
    assertEquals("signature does not match", rejected(" $t", b64, key))
    assertEquals("signature does not match", rejected(t, b64, key.copyOf().also { it[0] = (it[0] + 1).toByte() }))
    assertEquals("signature is not base64", rejected(t, "%%", key))
    assertEquals("signature is 63 bytes, expected 64", rejected(t, Base64.getEncoder().encodeToString(sig.copyOf(63)), key))
    assertEquals("public key is 31 bytes, expected 32", rejected(t, b64, key.copyOf(31)))
  }

  @Test
  fun parseTakesOnlyTheExactSchema() {
    assertNull(bad())
    // The size limit is inclusive at 2^32, and the optional signingCertSha256 is accepted.
    assertNull(bad("minVersion" to "1.0.0", "size" to (1L shl 32), "signingCertSha256" to "b".repeat(64)))
    assertEquals("manifest is not a JSON object", bad("[]"))
    assertEquals("minVersion missing", bad("minVersion" to Unit))
    assertEquals("notes missing", bad("notes" to Unit))
    // A whole number written as 1000.0 is not an integer.
    assertEquals("size is not an integer", bad(text().replace("\"size\":1000", "\"size\":1000.0")))
    assertEquals("size 0 out of range", bad("size" to 0))
    assertEquals("size 4294967297 out of range", bad("size" to (1L shl 32) + 1))
    assertEquals("platform is not a string", bad("platform" to 1))
    // Leading zeros and missing parts are rejected.
    assertEquals("version 01.2.3 is not MAJOR.MINOR.PATCH", bad("version" to "01.2.3"))
    assertEquals("version 1.2 is not MAJOR.MINOR.PATCH", bad("version" to "1.2"))
    assertEquals("minVersion 1 is not MAJOR.MINOR.PATCH", bad("minVersion" to "1"))
    // File names may not hold "..", a slash, or start with a dot.
    assertEquals("file name a..b.apk not allowed", bad("file" to "a..b.apk"))
    assertEquals("file name x/y.apk not allowed", bad("file" to "x/y.apk"))
    assertEquals("file name .x.apk not allowed", bad("file" to ".x.apk"))
    assertEquals("sha256 is not 64 lower-case hex", bad("sha256" to "A".repeat(64)))
    assertEquals("mandatory is not a boolean", bad("mandatory" to "true"))
    assertEquals("versionCode 0 out of range", bad("versionCode" to 0))
    assertEquals("minSdk 1001 out of range", bad("minSdk" to 1001))
    assertEquals("signingCertSha256 is not 64 lower-case hex", bad("signingCertSha256" to "b".repeat(63)))
  }

  @Test
  fun evaluateRejectsOtherBuildsThenJudgesVersionSdkAndMinVersion() {
    assertTrue(verdict("platform" to "ios") is Verdict.Rejected)
    assertTrue(verdict("arch" to "x86_64", "file" to "CalvaVel-1.2.3-android-x86_64.apk") is Verdict.Rejected)
    assertTrue(verdict("arch" to "arm64-v8a", "file" to "CalvaVel-1.2.3-android-arm64-v8a.apk") is Verdict.Offer)
    assertTrue(verdict("channel" to "beta") is Verdict.Rejected)
    // A universal arch whose file names arm64-v8a is rejected, so the file must match the arch.
    assertTrue(verdict("file" to "CalvaVel-1.2.3-android-arm64-v8a.apk") is Verdict.Rejected)
    assertTrue(verdict("channel" to "beta", "file" to "CalvaVel-1.2.3-android-universal-beta.apk",
      who = me.copy(channel = "beta")) is Verdict.Offer)
    assertTrue(verdict(who = me.copy(versionName = "1.2")) is Verdict.Rejected)
    // An equal versionCode is not newer, even with a newer version, and neither is an equal
    // version with a higher code.
    assertTrue(verdict("versionCode" to 122) is Verdict.NotNewer)
    assertTrue(verdict("version" to "1.2.2", "file" to "CalvaVel-1.2.2-android-universal.apk") is Verdict.NotNewer)
    // Versions compare by number, so 1.10.0 is newer than 1.9.9.
    assertTrue(verdict("version" to "1.10.0", "file" to "CalvaVel-1.10.0-android-universal.apk",
      who = me.copy(versionName = "1.9.9")) is Verdict.Offer)
    // A minSdk above the installed 35 outranks a minVersion above the installed version.
    assertTrue(verdict("minSdk" to 36, "minVersion" to "1.2.3") is Verdict.NeedsNewerAndroid)
    assertTrue(verdict("minVersion" to "1.2.3") is Verdict.ManualOnly)
    // A minVersion equal to the installed version still offers.
    assertTrue(verdict("minVersion" to "1.2.2") is Verdict.Offer)
  }

  @Test
  fun checkApkWantsThePackageVersionAndTheInstalledSigner() {
    val m = UpdateRules.parse(text())
    val ok = ApkFacts("club.calvavel.android", 123, "1.2.3", listOf("s1"))
    fun check(apk: ApkFacts, installed: List<String> = listOf("s1"), man: Manifest = m) =
      UpdateRules.checkApk(apk, man, installed, "club.calvavel.android")
    assertNull(check(ok))
    assertEquals("package x, expected club.calvavel.android", check(ok.copy(packageName = "x")))
    // Each mismatch returns a message naming both values.
    assertEquals("versionCode 124, manifest 123", check(ok.copy(versionCode = 124)))
    assertEquals("versionName 1.2.4, manifest 1.2.3", check(ok.copy(versionName = "1.2.4")))
    assertEquals("no signing certificate", check(ok.copy(signers = emptyList())))
    assertEquals("the installed app's certificate is unknown", check(ok, emptyList()))
    assertNotNull(check(ok.copy(signers = listOf("s2"))))
    // A new signer passes when its lineage holds the installed one.
    assertNull(check(ok.copy(signers = listOf("s2"), lineage = listOf("s1", "s2"))))
    // Signer order does not matter, but an installed signer that the APK lacks fails.
    assertNull(check(ok.copy(signers = listOf("s2", "s1")), listOf("s1", "s2")))
    assertNotNull(check(ok, listOf("s1", "s2")))
    val pinned = UpdateRules.parse(text("signingCertSha256" to "b".repeat(64)))
    // A pinned certificate must sign the APK. The message shows only its first 16 characters.
    assertEquals("signed by s1, manifest says bbbbbbbbbbbbbbbb", check(ok, man = pinned))
    assertNull(check(ok.copy(signers = listOf("b".repeat(64)), lineage = listOf("s1")), man = pinned))
  }
}
