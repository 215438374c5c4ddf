/*
 * Each test launches the app through the Phone host and drives one page job through the host's
 * events. The events include web events ("committed", "started", "history", "gone"), link routing,
 * intents, the back key, window insets, the debug command and main-thread posts. Checks read
 * private activity fields through Phone.field, along with web view state and "ahd" log lines. The
 * insets test sends system bars and the keyboard together to show how they combine into margins.
 */
package club.calvavel.android

import android.content.Intent
import android.graphics.Insets
import android.os.SystemClock
import android.view.WindowInsets
import android.widget.FrameLayout
import club.calvavel.android.update.ForceUpdateView
import club.calvavel.android.update.UpdateBar
import club.calvavel.stubs.host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** One test per page job (splash, navigation, lost renderer, links and shortcut, back, insets, debug, watchdog), driven as the host drives the app. */
@RunWith(RobolectricTestRunner::class)
class PageJobsTest {
  private fun logs() = ShadowLog.getLogsForTag("ahd").map { it.msg }
  private val site = Phone.SITE
  /**
   * A title page; its episode pages share this root, and that root decides whether navigation
   * keeps playback running.
   */
  private val title = "$site/ru/anime/show"

  private fun playing(phone: Phone) {
    phone.page("play", """{"animeId":42,"episode":3,"title":"Show"}""")
    assertTrue(phone.bridge().isPlaying())
  }

  @Test
  fun bootSplashGoesOnceThePageIsDrawn() {
    val phone = Phone().launch()
    val splash = phone.activity.bootSplash!!
    // Committing the site root clears the splash field at once and logs "page drawn"; the view
    // itself is detached within a second.
    phone.web("committed", "$site/")
    assertNull(phone.activity.bootSplash)
    assertTrue(logs().any { it.startsWith("splash: page drawn") })
    phone.waitSeconds(1.0)
    assertNull(splash.parent)
  }

  @Test
  fun navigationKeepsTheSiteAndTitleChangeStopsPlayback() {
    val phone = Phone().launch()
    // false means the app leaves this same-site https link to the web view.
    assertFalse(phone.link("$title/episode/3"))
    phone.web("started", "$title/episode/3")
    playing(phone)
    // Going from episode 3 to 4 keeps the same title root, so playback goes on; another title
    // stops it.
    phone.web("history", "$title/episode/4")
    assertTrue(phone.bridge().isPlaying())
    phone.web("history", "$site/ru/anime/other")
    assertFalse(phone.bridge().isPlaying())
  }

  @Test
  fun lostRendererRebuildsThePageAtTheLastAddress() {
    val phone = Phone().launch()
    val old = phone.webView()
    phone.web("started", "$title/episode/3")
    // The renderer is lost: a new web view loads the last started address and replaces the old
    // one, which is detached.
    phone.web("gone", "$title/episode/3")
    assertNotSame(old, phone.webView())
    assertEquals("$title/episode/3", shadowOf(phone.webView()).lastLoadedUrl)
    assertNotNull(phone.webView().parent)
    assertNull(old.parent)
  }

  @Test
  fun siteLinksAndTheLicencesShortcutOpenInTheApp() {
    // Launching with ACTION_LICENSES opens the licences at start, and the same action works as an
    // intent later.
    val phone = Phone().launch(Intent(MainActivity.ACTION_LICENSES))
    assertTrue(Phone.field(phone.activity, "licenses") is LicensesView)
    phone.back()
    phone.intent("LICENSES", null)
    assertTrue(Phone.field(phone.activity, "licenses") is LicensesView)
    // A VIEW intent for a site address loads in the app's web view.
    phone.intent("VIEW", "$title/episode/2")
    assertEquals("$title/episode/2", shadowOf(phone.webView()).lastLoadedUrl)
  }

  @Test
  fun backGoesBackInThePageStoppingPlaybackFirst() {
    val phone = Phone().launch()
    phone.web("history", "$site/")
    phone.web("history", "$title/episode/3")
    playing(phone)
    // Back while playing stops playback first and then goes one step back in history, without
    // finishing the activity.
    phone.back()
    assertFalse(phone.bridge().isPlaying())
    assertTrue(logs().contains("back: stopping the playback before leaving the page"))
    assertEquals("$site/", phone.webView().url)
    assertFalse(phone.activity.isFinishing)
  }

  @Test
  fun insetsBecomeThePageMargins() {
    val phone = Phone().launch()
    phone.intent("LICENSES", null)
    // Status bar 40 at the top, navigation bar 30 and keyboard 300 at the bottom.
    val insets = WindowInsets.Builder()
      .setInsetsIgnoringVisibility(WindowInsets.Type.statusBars(), Insets.of(0, 40, 0, 0))
      .setInsetsIgnoringVisibility(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 30))
      .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
      .build()
    phone.activity.window.decorView.dispatchApplyWindowInsets(insets)
    phone.settle()
    val lp = phone.webView().layoutParams as FrameLayout.LayoutParams
    // The bottom margin is 300, the larger of 30 and 300, so the page sits above the keyboard.
    assertEquals(listOf(0, 40, 0, 300), listOf(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin))
    assertEquals(300, (Phone.field(phone.activity, "updateBar") as UpdateBar).bottomInset)
    val force = Phone.field(phone.activity, "forceView") as ForceUpdateView
    // The update bar, force-update view and licences all get the same insets.
    assertEquals(40 to 300, force.topInset to force.bottomInset)
    val lic = Phone.field(phone.activity, "licenses") as LicensesView
    assertEquals(40 to 300, lic.paddingTop to lic.paddingBottom)
  }

  @Test
  fun debugCommandRunsAndLogsTheState() {
    val phone = Phone().launch()
    phone.debug("lang", mapOf("lang" to "ja"))
    phone.debug("licenses", emptyMap())
    assertTrue(Phone.field(phone.activity, "licenses") is LicensesView)
    val state = logs().last { it.startsWith("debug: licenses took ") }
    // The logged state after a command includes the language set by the earlier command and the
    // stall counter.
    assertTrue(state, state.contains("lang=ja") && state.contains("mainStalls>100ms="))
  }

  @Test
  fun watchdogCountsAMainThreadStall() {
    val phone = Phone().launch()
    phone.web("committed", "$site/")
    // The stall count before the post, so that exactly one new stall can be asserted.
    val before = Phone.field(phone.activity, "stalls") as Int
    phone.activity.main.post {
      Thread.sleep(200) // real time: the watchdog (every 50 ms) queues its tick behind this message
      SystemClock.sleep(150) // the main thread stays busy 150 ms on the app's clock
    }
    phone.settle()
    assertEquals(before + 1, Phone.field(phone.activity, "stalls"))
    // The logged length, about 150 ms, follows the app's clock rather than the 200 ms real sleep.
    assertTrue(logs().any { it.matches(Regex("main thread: blocked ~15\\d ms")) })
  }
}
