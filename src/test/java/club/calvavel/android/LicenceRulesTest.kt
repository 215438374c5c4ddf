/*
 * Unit checks for the rules behind the licences screen and telemetry. They cover
 * LicenseText.reflow joining hard-wrapped lines and LicensesView.readIndex parsing a tab-separated
 * index. They also cover Telemetry's gate, its app map and its install id, which is kept in a
 * file. readIndex reads a real zip that is mounted into a fresh AssetManager and handed over
 * through a ContextWrapper, so no packaged assets are involved.
 */
package club.calvavel.android

import android.content.ContextWrapper
import android.content.res.AssetManager
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LicenceRulesTest {
  @get:Rule val tmp = TemporaryFolder()

  @Test
  fun reflowJoinsWrappedLinesButKeepsListItemsAndBreaks() {
    val long = "This line is long enough to be joined with the next one"
    // A long line takes the next line after a space, without that line's indent, and \r\n counts
    // as a break. So "  L\r\n  L\n  end" becomes "  L L end", and the first line keeps its indent.
    assertEquals("  $long $long end", LicenseText.reflow("  $long\r\n  $long\n  end"))
    // A short line is not joined, so its break stays.
    assertEquals("short line\nnext", LicenseText.reflow("short line\nnext"))
    assertEquals("$long\n\nnext", LicenseText.reflow("$long\n\nnext"))
    assertEquals("$long\n-----\nnext", LicenseText.reflow("$long\n-----\nnext"))
    assertEquals("$long\n    indented", LicenseText.reflow("$long\n    indented"))
    // Bullets, numbered items, lettered items, roman numerals and an all-caps heading each keep
    // their own line; the item also serves as the assertion message.
    for (item in listOf("- a", "* b", "• c", "1. d", "(a) e", "iv) f", "TERMS AND CONDITIONS"))
      assertEquals(item, "$long\n$item", LicenseText.reflow("$long\n$item"))
  }

  @Test
  fun readIndexSkipsCommentsBlankAndShortRows() {
    val apk = tmp.newFile("assets.zip")
    ZipOutputStream(apk.outputStream()).use {
      it.putNextEntry(ZipEntry("assets/licenses/index.txt"))
      // Expected parse: the comment row and the blank row are skipped, the padded row is trimmed
      // to a.txt/A/MIT, and the single-column row is dropped. The two-column row gets an empty
      // licence. " #x" does not begin with # and so is kept, trimmed to "#x".
      it.write("# a\tcomment\there\n\n a.txt \t A \t MIT \nonly-a-file\nb.txt\tB\n #x\tY\n".toByteArray())
    }
    val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
    // addAssetPath is called reflectively so that the zip's assets/ entries become readable
    // through this AssetManager.
    AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
    val ctx = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
      override fun getAssets() = assets
    }
    assertEquals(listOf(LicensesView.Entry("a.txt", "A", "MIT"), LicensesView.Entry("b.txt", "B", ""),
      LicensesView.Entry("#x", "Y", "")), LicensesView.readIndex(ctx))
    val none = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
      override fun getAssets() = AssetManager::class.java.getDeclaredConstructor().newInstance()
    }
    // With no asset path there is no index, and readIndex gives an empty list rather than an
    // error.
    assertEquals(emptyList<LicensesView.Entry>(), LicensesView.readIndex(none))
  }

  @Test
  fun telemetryAllowsOnlyKnownAbiAndVersionAndKeepsOneInstallId() {
    // Only this combination passes: false, then true, a listed ABI and a plain three-part version.
    // Flipping either flag, using an unknown ABI or adding a version suffix each refuses.
    assertTrue(Telemetry.allowed(false, true, "arm64-v8a", "0.1.3"))
    assertFalse(Telemetry.allowed(true, true, "arm64-v8a", "0.1.3"))
    assertFalse(Telemetry.allowed(false, false, "arm64-v8a", "0.1.3"))
    assertFalse(Telemetry.allowed(false, true, "mips", "0.1.3"))
    assertFalse(Telemetry.allowed(false, true, "x86_64", "0.1.3-beta"))
    assertEquals(mapOf("version" to "1.2.3", "platform" to "android", "arch" to "armeabi-v7a"),
      Telemetry.app("armeabi-v7a", "1.2.3"))
    // app gives null for a missing ABI and for a version without three parts, such as "1.2".
    assertNull(Telemetry.app(null, "1.2.3"))
    assertNull(Telemetry.app("x86_64", "1.2"))
    val dir = File(tmp.root, "telemetry")
    val id = Telemetry.installId(dir)
    assertTrue(Telemetry.isInstallId(id))
    // A second call reads the stored id back instead of making a new one.
    assertEquals(id, Telemetry.installId(dir))
    // The stored text fails isInstallId, so the next call replaces it and writes the new id to the
    // same file.
    File(dir, "install-id").writeText("damaged")
    val fresh = Telemetry.installId(dir)
    assertTrue(fresh != id && Telemetry.isInstallId(fresh))
    assertEquals(fresh, File(dir, "install-id").readText())
  }
}
