/*
 * Checks that the language the page reports relabels three things together: the paused chip, the
 * playback notification text and the notification channel name. The chip starts in Russian. An
 * /en/ page start plus a play call switches all three to English. Answering the app's language
 * query with "ja" switches them to Japanese once the looper settles.
 */
package club.calvavel.android

import android.app.Notification
import android.app.NotificationManager
import android.widget.TextView
import club.calvavel.stubs.host.Phone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LanguageTest {
  @Test
  fun pageLanguageRelabelsOverlayAndNotification() {
    val phone = Phone().launch()
    val manager = phone.app.getSystemService(NotificationManager::class.java)!!
    val nm = shadowOf(manager)
    val chip = Phone.field(Phone.field(phone.activity, "overlay")!!, "pausedChip") as TextView
    // Joins the three labels with " | " so that a single assertion compares all of them in one
    // language.
    fun texts() = chip.text.toString() + " | " + nm.getNotification(PlaybackService.NOTIFICATION_ID)
      .extras.getCharSequence(Notification.EXTRA_TEXT) + " | " + manager.getNotificationChannel("playback").name
    assertEquals("На паузе", chip.text.toString())
    phone.web("started", Phone.SITE + "/en/")
    phone.page("play", """{"animeId":42,"episode":3,"title":"T"}""")
    assertEquals("Paused | Episode 3 | Playback", texts())
    // The page says it is in Japanese (the app asks when playback opens).
    shadowOf(phone.webView()).lastEvaluatedJavascriptCallback.onReceiveValue("\"ja\"")
    phone.settle()
    assertEquals("一時停止中 | 第3話 | 再生", texts())
  }
}
