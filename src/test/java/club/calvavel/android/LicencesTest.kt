/*
 * Drives the licences screen through the activity. The LICENSES intent or the debug command opens
 * a LicensesView, whose scroll view holds either the entry list or the text of one licence.
 * Clicking a row opens that row's file, one back returns to the list, and a second back detaches
 * the view and logs the close. The list's first row holds a statistics switch; its value is stored
 * in the "settings" preferences and read into the player config on the next launch.
 */
package club.calvavel.android

import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import club.calvavel.stubs.host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LicencesTest {
  /**
   * Messages logged under the "ahd" tag; the app's log lines are the only view some of these
   * checks have.
   */
  private fun logs() = ShadowLog.getLogsForTag("ahd").map { it.msg }
  private fun page(phone: Phone) = Phone.field(phone.activity, "licenses") as LicensesView?
  private fun shown(v: LicensesView) = (Phone.field(v, "scroll") as ScrollView).getChildAt(0)

  @Test
  fun licencesPageListsOpensATextAndGoesBack() {
    val phone = Phone().launch()
    phone.intent("LICENSES", null)
    val view = page(phone)!!
    val list = shown(view) as ViewGroup
    // stats row, divider, intro, then one row per index entry
    assertEquals(6, list.childCount)
    // Three fixed rows come before the entries, so index 3 is the first index entry, which has a
    // name line and a licence line.
    val row = list.getChildAt(3) as ViewGroup
    assertEquals("AndroidX WebKit (androidx.webkit:webkit 1.12.1)", (row.getChildAt(0) as TextView).text)
    assertEquals("Apache License 2.0", (row.getChildAt(1) as TextView).text)
    row.performClick()
    assertEquals("apache-2.0.txt", view.openFile)
    val text = (shown(view) as TextView).text.toString()
    assertTrue(text.contains("\"License\" shall mean the terms and conditions for use, reproduction, " +
      "and distribution as defined by Sections 1 through 9 of this document.\n"))
    phone.back()
    assertNull(view.openFile)
    // Going back rebuilds the same six-row list.
    assertEquals(6, (shown(view) as ViewGroup).childCount)
    phone.back()
    // The second back closes the screen: the field is cleared and the view is detached, instead of
    // the app being left.
    assertNull(page(phone))
    assertNull(view.parent)
    assertTrue(logs().contains("licenses: closed"))
  }

  @Test
  fun statsSwitchIsStoredAndSentToThePlayer() {
    val phone = Phone().launch()
    phone.debug("licenses", emptyMap())
    val stats = (shown(page(phone)!!) as ViewGroup).getChildAt(0)
    // Clicking the row flips the switch from its default of on to off.
    stats.performClick()
    val prefs = phone.app.getSharedPreferences("settings", 0)
    assertFalse(prefs.getBoolean("playbackStats", true))
    // The log line keeps the viewer's choice apart from what the build itself allows.
    assertTrue(logs().contains("telemetry: viewer switched playback statistics off (this build sends: true)"))
    // A new start sends the stored choice in the player's config and shows it on the switch.
    phone.quit()
    val again = Phone().launch()
    assertTrue(logs().last { it.startsWith("native config: ") }.contains("\"telemetry\":false"))
    again.debug("licenses", emptyMap())
    val gate = ((shown(page(again)!!) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(1)
    assertFalse((gate as android.widget.Switch).isChecked)
  }
}
