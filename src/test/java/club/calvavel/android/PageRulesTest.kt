/*
 * Checks the rules the page jobs rest on. These are the splash time-out and its retry state,
 * online and offline, and link routing between the web view, outside apps and dropped schemes.
 * They also cover titleRoot's trimming of addresses and what the back key does at the root,
 * depending on playback and PiP support. Routing tests read started activities from the shadow
 * activity in order, and a null shows that nothing more was started.
 */
package club.calvavel.android

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import club.calvavel.stubs.host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The rules the page jobs rest on: splash timeout, navigation routing, title roots, back key. */
@RunWith(RobolectricTestRunner::class)
class PageRulesTest {
  private fun logs() = ShadowLog.getLogsForTag("ahd").map { it.msg }
  private val site = Phone.SITE

  /**
   * Clicks the splash's retry button.
   */
  private fun retry(splash: BootSplash) = (Phone.field(splash, "retry") as View).performClick()

  @Test
  fun splashHidesAfterTenSecondsOnline() {
    val phone = Phone().launch()
    phone.waitSeconds(6.0)
    assertNotNull(phone.activity.bootSplash)
    // Still shown at 6 s; at 10 s online the splash hides and logs a 10000 ms time-out.
    phone.waitSeconds(4.0)
    assertNull(phone.activity.bootSplash)
    assertTrue(logs().any { it.startsWith("splash: timeout after 10000 ms") })
  }

  @Test
  fun splashOfflineTurnsIntoRetryAndRetriesWhenTheNetworkIsBack() {
    val phone = Phone().apply { net("none") }.launch()
    // Offline, at 10.5 s the splash turns into its retry state instead of hiding.
    phone.waitSeconds(10.5)
    val splash = phone.activity.bootSplash!!
    assertTrue(splash.showingError)
    assertTrue(logs().contains("splash: offline -> retry state"))
    phone.net("wifi")
    // The network coming back leaves the error state and reloads exactly once.
    assertFalse(splash.showingError)
    assertTrue(logs().contains("splash: retry (network back)"))
    assertEquals(1, shadowOf(phone.webView()).reloadInvocations)
  }

  @Test
  fun splashAfterAFailedPageOffersRetryWhichReloads() {
    val phone = Phone().launch()
    phone.web("failed", site)
    val splash = phone.activity.bootSplash!!
    assertTrue(splash.showingError)
    assertTrue(logs().contains("splash: page failed (-2) -> retry state"))
    phone.web("committed", site)
    // While the splash is in the retry state, a commit leaves the same splash in place.
    assertTrue(phone.activity.bootSplash === splash)
    retry(splash)
    phone.settle()
    assertFalse(splash.showingError)
    assertEquals(1, shadowOf(phone.webView()).reloadInvocations)
    // After the retry, the next commit removes the splash.
    phone.web("committed", "$site/")
    assertNull(phone.activity.bootSplash)
  }

  @Test
  fun routeNavigationKeepsSiteHostsAndSendsTheRestOut() {
    val phone = Phone().launch()
    val started = shadowOf(phone.activity)
    // the site's hosts stay, http upgraded to https
    assertFalse(phone.link("https://m.videosite.example/ru/x"))
    // true: the app handles this link itself and loads the https form in its web view, starting no
    // outside activity.
    assertTrue(phone.link("http://videosite.example/ru/x?p=1"))
    assertEquals("https://videosite.example/ru/x?p=1", shadowOf(phone.webView()).lastLoadedUrl)
    assertNull(started.nextStartedActivity)
    // other hosts and app schemes open outside
    for (u in listOf("https://videosite.example.other.example/", "mailto:a@b.example", "tel:+100", "tg://resolve?domain=x")) {
      assertTrue(u, phone.link(u))
      val i = started.nextStartedActivity
      assertEquals(u, i.dataString)
      assertEquals(Intent.ACTION_VIEW, i.action)
    }
    // intent: opens its app (no component forced, browsable)
    val app = "intent://scan/#Intent;scheme=zxing;package=com.example.scan;" +
      "component=com.example.scan/.Evil;S.browser_fallback_url=https%3A%2F%2Ffallback.example%2Fapp;end"
    assertTrue(phone.link(app))
    val i = started.nextStartedActivity
    assertEquals("com.example.scan", i.`package`)
    // The component given in the address is dropped; the package stays and BROWSABLE is added.
    assertNull(i.component)
    assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE))
    // ... or, with no such app, its https fallback in the browser
    shadowOf(phone.app).checkActivities(true)
    val browser = Intent(Intent.ACTION_VIEW, Uri.parse("https://fallback.example/app"))
      .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    shadowOf(phone.app.packageManager).addResolveInfoForIntent(browser, ResolveInfo().apply {
      activityInfo = android.content.pm.ActivityInfo().apply { packageName = "browser"; name = "Browser" }
    })
    assertTrue(phone.link(app))
    assertEquals("https://fallback.example/app", started.nextStartedActivity.dataString)
    // other schemes are dropped
    for (u in listOf("javascript:alert(1)", "file:///sdcard/a.html", "content://x/y")) {
      assertTrue(u, phone.link(u))
    }
    // None of the dropped schemes started anything.
    assertNull(started.nextStartedActivity)
  }

  @Test
  fun titleRootDropsEpisodeQueryAndTrailingSlash() {
    // The scheme, /episode/N with everything after it, the query and fragment, and the trailing
    // slash are cut; "episodes" is a different segment and stays. about:blank gives "".
    assertEquals("videosite.example/ru/anime/show",
      MainActivity.titleRoot("https://videosite.example/ru/anime/show/episode/12/?t=3#c"))
    assertEquals("videosite.example/ru/anime/show",
      MainActivity.titleRoot("https://videosite.example/ru/anime/show"))
    assertEquals("videosite.example/ru/anime/show/episodes",
      MainActivity.titleRoot("https://videosite.example/ru/anime/show/episodes"))
    assertEquals("", MainActivity.titleRoot("about:blank"))
  }

  @Test
  fun backAtTheRootGoesToBackgroundOrPipAndStepsOutOfTheLicences() {
    val phone = Phone().launch()
    phone.debug("licenses", mapOf("file" to "apache-2.0.txt"))
    val lic = Phone.field(phone.activity, "licenses") as LicensesView
    assertEquals("apache-2.0.txt", lic.openFile)
    phone.back()
    assertNull(lic.openFile)
    phone.back()
    assertNull(Phone.field(phone.activity, "licenses"))
    phone.page("play", """{"animeId":42,"episode":3}""")
    shadowOf(phone.app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false)
    phone.back()
    // Without PiP support, back while playing moves the app to the background without finishing.
    assertTrue(logs().contains("back: playing at the root -> background"))
    assertFalse(phone.activity.isFinishing)
    shadowOf(phone.app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
    phone.back()
    // With PiP support, the same back enters PiP.
    assertTrue(phone.activity.isInPictureInPictureMode)
    assertTrue(logs().contains("pip: entered"))
    phone.pip(false)
    phone.page("stop", "")
    phone.back()
    // With nothing playing, back at the root finishes the activity.
    assertTrue(phone.activity.isFinishing)
  }
}
