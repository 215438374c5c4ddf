/*
 * Drives playback in a simulated phone under Robolectric. Each test launches the activity and
 * sends calls the way the web page would, through page() and debug(). It then checks the messages
 * the app posted back in toPage, the lines it logged under "ahd", and private fields of the
 * activity and overlay. The helpers turn those outgoing messages into replies keyed by request id,
 * or into player events of one type, while waitSeconds moves the clock on. play() must come before
 * anything that reads the bridge, the overlay or the native snapshot.
 */
package club.calvavel.android

import android.content.pm.ActivityInfo
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import club.calvavel.stubs.host.Phone
import org.json.JSONObject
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

@RunWith(RobolectricTestRunner::class)
class PlaybackJobsTest {
  /**
   * The messages logged under the "ahd" tag; several assertions search them by prefix or
   * substring.
   */
  private fun logs() = ShadowLog.getLogsForTag("ahd").map { it.msg }
  /**
   * Reads a private field by name through Phone.field and casts it to whatever type the caller
   * asks for, without a check, so a wrong type only fails where the value is used.
   */
  private fun <T> Any.f(name: String): T = @Suppress("UNCHECKED_CAST") (Phone.field(this, name) as T)
  /**
   * Keeps only the "reply" signals, as a map from request id (args[0]) to reply body (args[1]).
   * page() returns that id, so r[policy] finds the answer to that one call, and a later reply with
   * the same id would replace an earlier one.
   */
  private fun Phone.replies() = toPage.map { JSONObject(it) }.filter { it.getString("signal") == "reply" }
      .associate { it.getJSONArray("args").getInt(0) to it.getJSONArray("args").getJSONObject(1) }
  /**
   * Takes the first argument of each "playerEvent" signal and keeps those of the given type, so
   * the size of the list counts how often an event such as "started" or "closed" was sent.
   */
  private fun Phone.events(type: String) = toPage.map { JSONObject(it) }
      .filter { it.getString("signal") == "playerEvent" }.map { it.getJSONArray("args").getJSONObject(0) }
      .filter { it.getString("type") == type }
  /**
   * Starts episode 3 of anime 42. The extra text is spliced in before the closing brace, so it
   * must begin with a comma, as in ","startAt":100".
   */
  private fun Phone.play(extra: String = "") = page("play", """{"animeId":42,"episode":3,"title":"X"$extra}""")
  private fun Phone.overlay(): PlayerOverlay = activity.f("overlay")
  /**
   * The native player's state array. Index 0 is read as the position in seconds, and indexes 4 and
   * 7 are compared with 0.0 or 1.0 below.
   */
  private fun Phone.snapshot() = NativePlayer.nativeSnapshot()!!
  /**
   * One tap is a down and an up 50 ms apart, both sharing downTime at, so the view sees a single
   * gesture. Two such taps 150 ms apart at the right edge are expected to seek 10 s forward.
   */
  private fun Phone.tap(v: View, x: Float, at: Long) {
    v.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, 10f, 0))
    v.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, x, 10f, 0))
  }

  @Test
  fun bridgeAnswersThePageAndPassesTheRestToThePlayer() {
    val phone = Phone().launch()
    // Each page() call returns its request id, and the reply is looked up by that id after play.
    val policy = phone.page("getNetworkPolicy", "")
    val set = phone.page("setNetworkPolicy", """{"allowMobileData":true}""")
    // The argument is a JSON string literal, which is why the quotes are escaped; the activity
    // started for it must carry this URL as its data.
    val ext = phone.page("openExternal", "\"https://www.videosite.example/help\"")
    assertEquals("https://www.videosite.example/help", shadowOf(phone.activity).nextStartedActivity.dataString)
    val avail = phone.page("availability", "42, 3")
    // dpr 2 turns page pixels into device pixels: 200x100 at (10,20) becomes 400x200 at (20,40),
    // as the video box check below expects.
    phone.page("setVideoRect", """{"x":10,"y":20,"width":200,"height":100,"dpr":2}""")
    val play = phone.play()
    val r = phone.replies()
    // Without any net() call, the policy reply reports "wifi".
    assertEquals("wifi", r[policy]!!.getString("network"))
    assertTrue(r[set]!!.getBoolean("ok") && r[set]!!.getBoolean("allowMobileData"))
    // The allowance is stored in the "settings" preferences, not only echoed in the reply.
    assertTrue(phone.app.getSharedPreferences("settings", 0).getBoolean("allowMobileData", false))
    assertTrue(r[ext]!!.getBoolean("ok"))
    assertTrue(r[avail]!!.getBoolean("available"))
    assertTrue(r[play]!!.getBoolean("ok"))
    val box: FrameLayout = phone.activity.f("videoBox")
    val lp = box.layoutParams as FrameLayout.LayoutParams
    // The box's top margin includes the web view's own top offset, so that offset is subtracted
    // before comparing with 20 x 2 = 40.
    assertEquals(listOf(400, 200, 20, 40), listOf(lp.width, lp.height, lp.leftMargin, lp.topMargin - phone.webView().top))
  }

  @Test
  fun playbackOpensReportsAndCloses() {
    val phone = Phone().launch()
    phone.page("setVideoRect", """{"x":0,"y":0,"width":320,"height":180,"dpr":1}""")
    phone.play()
    val a = phone.activity
    val box: FrameLayout = a.f("videoBox")
    assertEquals(View.VISIBLE, box.visibility)
    // The screen stays on only while playing; the pause below clears the flag again.
    assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    assertTrue(phone.bridge().isStarted)
    assertEquals(1280, phone.bridge().videoWidth)
    assertEquals(2, phone.bridge().tracks!!.getJSONArray("dubs").length())
    assertTrue(phone.toPage.any { it.contains("\"heropan\":true") })
    assertEquals(1, phone.events("started").size)
    phone.debug("pause", mapOf())
    assertTrue(phone.bridge().isPaused)
    assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
    phone.debug("play", mapOf())
    // Losing and then regaining the surface must log that the picture came back.
    phone.surface(false)
    phone.surface(true)
    assertTrue(logs().any { it.startsWith("video: picture back") })
    // "next" moves from episode 3 to 4 within the same session.
    phone.debug("next", mapOf())
    assertEquals(4, phone.bridge().episodeNumber)
    // A second passes before the media controls are read; by then their description is expected to
    // say playing.
    phone.waitSeconds(1.0)
    assertTrue(a.f<MediaControls>("media").describe().contains("state=playing"))
    phone.page("stop", "")
    assertEquals(1, phone.events("closed").size)
    assertEquals(View.GONE, box.visibility)
    assertFalse(phone.bridge().isPlaying())
    // Closing ends with the tweaks message, so it has to be the very last thing sent to the page.
    assertTrue(phone.toPage.last().contains("{\"tweaks\":{\"infinite\":true}}"))
  }

  @Test
  fun playerControlsDriveThePlayer() {
    val phone = Phone().launch()
    phone.page("setVideoRect", """{"x":0,"y":0,"width":320,"height":180,"dpr":2}""")
    // startAt is in seconds: 100 s shows in the resume chip as "1:40".
    phone.play(""","startAt":100""")
    val o = phone.overlay()
    val s = phone.activity.strings()
    assertEquals(s.getString(R.string.player_resumed_at).replace("{time}", "1:40"), o.f<TextView>("infoChip").text)
    assertEquals(View.GONE, o.f<View>("loading").visibility)
    var t = SystemClock.uptimeMillis()
    // A single tap at the left edge; after the 0.4 s wait the controls are expected to be showing.
    phone.tap(o, 10f, t)
    phone.waitSeconds(0.4)
    assertTrue(o.controlsShown())
    t = SystemClock.uptimeMillis()
    // The position before the double tap, so the +10 s step can be measured from it.
    val from = phone.snapshot()[0]
    phone.tap(o, o.width - 10f, t)
    phone.tap(o, o.width - 10f, t + 150)
    assertEquals(from + 10, phone.snapshot()[0], 0.5) // before settle: the ripple's fade moves the clock ~1 s
    phone.settle()
    assertEquals(10, o.f<RippleView>("ripple").f<Int>("total"))
    val seek: SeekView = o.f("seek")
    t = SystemClock.uptimeMillis()
    // A drag across the seek bar. It goes down at 20 px, moves to a third of the width and lifts
    // at half the width, and the expected 720 s matches the release point, half way through.
    seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20f, 5f, 0))
    seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, seek.width / 3f, 5f, 0))
    seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, seek.width / 2f, 5f, 0))
    phone.settle()
    assertEquals(720.0, phone.snapshot()[0], 1.0)
    // Index 4 of the snapshot reads 1.0 while paused, and the same button toggles playback back
    // on.
    o.f<View>("playPause").performClick(); phone.settle()
    assertTrue(phone.bridge().isPaused && phone.snapshot()[4] == 1.0)
    o.f<View>("playPause").performClick(); phone.settle()
    assertFalse(phone.bridge().isPaused)
    o.f<View>("nextBtn").performClick(); phone.settle()
    assertEquals(4, phone.bridge().episodeNumber)
    // Segments for episode 4, the current one after "next": an opening from 0 to 90 s and a recap
    // from 300 to 400 s. The position is near 0, so the pill offers to skip the opening.
    phone.page("setSkipSegments", """{"animeId":42,"episode":4,"segments":[{"type":"op","start":0,"end":90},{"type":"recap","start":300,"end":400}]}""")
    val pill: TextView = o.f("actionBtn")
    assertEquals(s.getString(R.string.player_skip_op), pill.text)
    // Skipping jumps to the end of the opening at 90 s and turns the pill into an undo. Pressing
    // it again goes back near the start, under 5 s.
    pill.performClick(); phone.settle()
    assertEquals(90.0, phone.snapshot()[0], 0.5)
    assertTrue(pill.text.endsWith(s.getString(R.string.player_undo_skip)))
    pill.performClick(); phone.settle()
    assertTrue(phone.snapshot()[0] < 5)
    // 350 s lies inside the recap from 300 to 400 s, so the pill switches to skipping the recap.
    phone.debug("seek", mapOf("to" to 350f))
    assertEquals(s.getString(R.string.player_skip_recap), pill.text)
    // A seek to 2000 s lands at the end of the stream. After 1.6 s the countdown reads 5, and 1.2
    // s later it reads 4, one step per second.
    phone.debug("seek", mapOf("to" to 2000f))
    phone.waitSeconds(1.1)
    phone.waitSeconds(0.5)
    assertEquals(s.getString(R.string.player_next_in, 5), pill.text)
    phone.waitSeconds(1.2)
    assertEquals(s.getString(R.string.player_next_in, 4), pill.text)
    // Cancelling the countdown hides the action row and leaves the episode unchanged; index 7 of
    // the snapshot is then 1.0.
    o.f<View>("cancelBtn").performClick(); phone.settle()
    assertEquals(View.GONE, o.f<View>("actionRow").visibility)
    assertEquals(1.0, phone.snapshot()[7], 0.0)
    // Pressing play at the end restarts the same episode: the position drops under 1 s, index 4
    // goes back to 0.0 and the episode stays 4.
    o.f<View>("playPause").performClick(); phone.settle()
    assertTrue(phone.snapshot()[0] < 1 && phone.snapshot()[4] == 0.0)
    assertEquals(4, phone.bridge().episodeNumber)
  }

  @Test
  fun trackSheetChoosesDubAndSubtitlesAndOpensLicences() {
    val phone = Phone().launch()
    phone.play()
    val o = phone.overlay()
    // The tracks button is only checked once the controls are shown.
    o.showControls(false)
    val btn: View = o.f("tracksBtn")
    assertEquals(View.VISIBLE, btn.visibility)
    // Looks the sheet up again on every call, because a choice closes it and sets the field to
    // null.
    fun rows(): List<TextView> {
      val sheet: TrackSheet = phone.activity.f("sheet")
      val list: ViewGroup = sheet.f("list")
      return (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<TextView>()
    }
    // Clicks the first row that begins with a space and ends with the label. A checked row starts
    // with "✓" instead, so it is never picked by this helper.
    fun click(label: String) { rows().first { it.text.endsWith(label) && it.text.startsWith(" ") }.performClick(); phone.settle() }
    btn.performClick(); phone.settle()
    // Eight text rows for the dubs and subtitles reported at play, plus the other entries of the
    // sheet.
    assertEquals(8, rows().size)
    click("English")
    assertNull(phone.activity.f<TrackSheet?>("sheet"))
    btn.performClick(); phone.settle()
    assertTrue(rows().any { it.text == "✓  English" })
    click("Russian")
    val subs = phone.bridge().tracks!!.getJSONArray("subtitles")
    // Russian is the second subtitle entry, index 1, and it becomes the active one.
    assertTrue(subs.getJSONObject(1).getBoolean("active"))
    btn.performClick(); phone.settle()
    // The last row opens the licences view and closes the sheet.
    rows().last().performClick(); phone.settle()
    assertNull(phone.activity.f<TrackSheet?>("sheet"))
    assertNotNull(phone.activity.f<LicensesView?>("licenses"))
  }

  @Test
  fun fullscreenIsEnteredAndLeftByButtonAndByTilt() {
    val phone = Phone().launch()
    phone.play()
    val a = phone.activity
    val full: View = phone.overlay().f("fullBtn")
    val web = phone.webView()
    // Entering fullscreen locks the screen to sensor landscape, marks the bridge covered, lets the
    // bars return by swipe and pins the web view's width to its current value.
    full.performClick(); phone.settle()
    assertTrue(a.fullscreen)
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
    assertTrue(phone.bridge().isCovered)
    assertEquals(BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, a.window.insetsController!!.systemBarsBehavior)
    assertEquals(web.width, web.layoutParams.width)
    // The second press does not leave at once. The app posts a message with an "ack" number to the
    // page and waits for configApplied with that number, then for drawn, before leaving.
    full.performClick(); phone.settle()
    assertTrue(a.fullscreen)
    val ack = JSONObject(phone.toPage.last()).getInt("ack")
    phone.page("configApplied", "$ack")
    assertTrue(a.fullscreen)
    phone.drawn()
    assertFalse(a.fullscreen)
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.requestedOrientation)
    assertTrue(logs().any { it.contains("fullscreen off") && it.contains("drawn") })
    // 1.6 s after leaving, the web view's width goes back to MATCH_PARENT.
    phone.waitSeconds(1.6)
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.layoutParams.width)
    phone.debug("fs", mapOf("on" to true))
    // Turning the phone to 90 and back while auto-rotate is off leaves fullscreen alone.
    phone.tilt(90); phone.tilt(0)
    phone.waitSeconds(0.7)
    assertTrue(a.fullscreen)
    // With auto-rotate on, the same tilt back to portrait leaves fullscreen only after the page
    // fails to answer. It is still on at 0.7 s and off by 1.2 s, with "no answer from the page"
    // logged.
    Settings.System.putInt(a.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
    phone.tilt(90); phone.tilt(0)
    phone.waitSeconds(0.7)
    assertTrue(a.fullscreen)
    phone.waitSeconds(0.5)
    assertFalse(a.fullscreen)
    assertTrue(logs().any { it.contains("no answer from the page") })
  }
}
