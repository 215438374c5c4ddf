/*
 * Checks a plain launch: the web view loads the site root with JavaScript on and a user agent
 * carrying the app version, and the start logs native, device, power and loading lines.
 */
package club.calvavel.android

import android.webkit.WebView
import club.calvavel.stubs.host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StartTest {
  /**
   * Log lines under the "ahd" tag.
   */
  private fun logs() = ShadowLog.getLogsForTag("ahd").map { it.msg }

  @Test
  fun launcherIntentStartsTheAppAndLoadsTheSite() {
    val phone = Phone().launch()
    val web: WebView = phone.webView()
    // The launch loads the site root itself, not a deeper path.
    assertEquals("https://videosite.example", shadowOf(web).lastLoadedUrl)
    assertTrue(web.settings.javaScriptEnabled)
    assertTrue(web.settings.userAgentString.contains("CalvaVelAndroid/0.1.3"))
    assertNotNull(phone.activity.bootSplash)
    assertNotNull(phone.bridge())
    val lines = logs()
    // The load line shows only in the first test of the JVM; the versions line with every start.
    assertTrue(NativePlayer.loaded && lines.any { it.startsWith("native: {") })
    assertTrue(lines.any { it.startsWith("native config: ") })
    assertTrue(lines.any { it.startsWith("device: ") })
    assertTrue(lines.any { it.startsWith("power: power save false") })
    assertTrue(lines.any { it == "web: loading https://videosite.example" })
  }
}
