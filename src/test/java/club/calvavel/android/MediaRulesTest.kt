/*
 * Narrow checks of the rules under the media jobs. They cover when transfer is allowed, the delays
 * before constrained turns on and off, audio focus handling and the PiP params. Most checks use
 * call(), which sends a page call and reads the app's reply from phone.toPage. The other checks
 * read MediaControls.describe() and the PiP params recorded by the host activity.
 */
package club.calvavel.android

import android.graphics.Rect
import android.media.AudioManager
import android.os.PowerManager
import android.util.Rational
import android.view.KeyEvent
import android.view.View
import club.calvavel.stubs.host.Phone
import club.calvavel.stubs.host.ShadowHostActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The rules the media jobs rest on: transfer rule, constrained hysteresis, audio focus, PiP params. */
@RunWith(RobolectricTestRunner::class)
class MediaRulesTest {
  private lateinit var phone: Phone

  private fun launch(): Phone = Phone().launch().also { phone = it }

  private fun play() {
    phone.page("play", """{"animeId":42,"episode":3,"title":"X"}""")
    phone.page("setVideoRect", """{"x":0,"y":80,"width":320,"height":180,"visible":true}""")
    phone.waitSeconds(1.0)
  }

  /** The page's call and the app's reply to it. */
  private fun call(method: String, args: String = ""): JSONObject {
    val id = phone.page(method, args)
    return JSONObject(phone.toPage.last { it.startsWith("{\"signal\":\"reply\",\"args\":[$id,") })
      .getJSONArray("args").getJSONObject(1)
  }

  private fun transfer() = call("getNetworkPolicy").getBoolean("transferAllowed")
  private fun constrained() = call("getNetworkPolicy").getBoolean("constrained")
  /**
   * describe() gives a flat "name=value" string, so checks look for substrings.
   */
  private fun media() = (Phone.field(phone.activity, "media") as MediaControls).describe()
  private fun paused() = phone.bridge().isPaused
  private fun pip() = (shadowOf(phone.activity) as ShadowHostActivity).pipParams

  @After fun quit() { if (::phone.isInitialized) phone.quit() }

  @Test
  fun networkTransferRule() {
    launch()
    // Transfer is allowed on wifi with no setting stored.
    assertTrue(transfer()) // wifi
    phone.net("metered")
    assertFalse(transfer())
    // The stored switch allows metered transfer, and the reply already carries the new state.
    assertTrue(call("setNetworkPolicy", """{"allowMobileData":true}""").getBoolean("transferAllowed"))
    phone.net("none")
    // With no network, transfer is refused whatever the switch says.
    assertFalse(transfer())
    phone.net("wifi")
    play()
    call("setNetworkPolicy", """{"allowMobileData":false}""")
    phone.net("metered")
    assertFalse(transfer())
    (Phone.field(phone.activity, "overlay") as PlayerOverlay).noticeAction() // this session only
    assertTrue(call("getNetworkPolicy").getBoolean("mobileDataThisSession"))
    assertTrue(transfer())
    call("setNetworkPolicy", """{"allowMobileData":false}""") // switched off: the session's consent goes too
    assertFalse(transfer())
    call("setNetworkPolicy", """{"allowMobileData":true}""")
    phone.quit()
    // The network is set before launch, so the first config already sees a metered network.
    phone = Phone().apply { net("metered") }.launch() // a new start reads the stored switch and the network
    assertTrue(ShadowLog.getLogsForTag("ahd").last { it.msg.startsWith("native config:") }.msg
      .contains("\"transferAllowed\":true,\"metered\":true"))
  }

  @Test
  fun constrainedHysteresis() {
    launch()
    phone.powerSave(true)
    phone.waitSeconds(2.9)
    // Power saver must last 3 s: it does not count at 2.9 s and does count at 3.1 s.
    assertFalse(constrained())
    phone.waitSeconds(0.2)
    assertTrue(constrained())
    phone.powerSave(false)
    phone.waitSeconds(29.8)
    // Release needs 30 s of calm: still constrained at 29.8 s, free at 30.1 s.
    assertTrue(constrained())
    phone.waitSeconds(0.3)
    assertFalse(constrained())
    phone.powerSave(true) // flips back within 3 s: nothing changes
    phone.waitSeconds(2.0)
    phone.powerSave(false)
    phone.waitSeconds(5.0)
    assertFalse(constrained())
    phone.thermal(PowerManager.THERMAL_STATUS_MODERATE)
    phone.waitSeconds(5.0)
    // MODERATE heat does not constrain, while SEVERE does after the same 3 s delay.
    assertFalse(constrained())
    phone.thermal(PowerManager.THERMAL_STATUS_SEVERE)
    phone.waitSeconds(3.1)
    assertTrue(constrained())
    phone.thermal(PowerManager.THERMAL_STATUS_NONE) // cools down for 20 s only
    phone.waitSeconds(20.0)
    phone.thermal(PowerManager.THERMAL_STATUS_SEVERE)
    phone.waitSeconds(20.0)
    // Twenty seconds of cooling falls short of the 30 s release, so the new heat finds playback
    // still constrained.
    assertTrue(constrained())
  }

  @Test
  fun audioFocusDuckAndNoisy() {
    launch()
    play()
    phone.audioFocus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
    // Ducking lowers volume without pausing.
    assertTrue(media().contains("ducked=true"))
    assertFalse(paused())
    phone.audioFocus(AudioManager.AUDIOFOCUS_GAIN)
    assertTrue(media().contains("ducked=false"))
    phone.audioFocus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
    // A short loss pauses, and because the pause came from focus loss, the gain below resumes
    // playback.
    assertTrue(paused())
    phone.audioFocus(AudioManager.AUDIOFOCUS_GAIN) // back after a short loss: plays on
    assertFalse(paused())
    phone.audioFocus(AudioManager.AUDIOFOCUS_LOSS)
    assertTrue(paused())
    phone.audioFocus(AudioManager.AUDIOFOCUS_GAIN) // after a lasting loss: stays paused
    assertTrue(paused())
    phone.audioFocus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) // paused already: a gain must not play
    phone.audioFocus(AudioManager.AUDIOFOCUS_GAIN)
    assertTrue(paused())
    phone.mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY)
    assertFalse(paused())
    assertTrue(media().contains("focus=true"))
    phone.noisy()
    // Headphones unplugged pauses playback even though focus is held.
    assertTrue(paused())
    phone.mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY)
    phone.page("stop", "")
    // After stop, every flag that describe reports is false.
    assertTrue(media().contains("focus=false ducked=false pausedForFocus=false wake=false wifi=false"))
    phone.noisy() // closed: the receiver is gone
    // Only the first unplug is logged, so stop removed the receiver.
    assertEquals(1, ShadowLog.getLogsForTag("ahd").count { it.msg == "media: pause (headphones unplugged)" })
  }

  @Test
  fun pipParamsFollowTheVideo() {
    launch()
    play()
    val titles = { pip()!!.actions.map { it.title.toString() } }
    // 320x180 gives 16:9. The hint is x,y to x+width,y+height, that is (0,80) to (320,260).
    assertEquals(Rational(16, 9), pip()!!.aspectRatio)
    assertEquals(Rect(0, 80, 320, 260), pip()!!.sourceRectHint)
    assertTrue(pip()!!.isAutoEnterEnabled)
    val s = phone.activity.strings()
    assertEquals(listOf(R.string.player_back10, R.string.player_pause, R.string.player_fwd10).map { s.getString(it) }, titles())
    pip()!!.actions[1].actionIntent.send() // the window's pause button
    phone.waitSeconds(1.0)
    assertTrue(paused())
    // Once paused, the middle action becomes play and auto-enter turns off.
    assertEquals(s.getString(R.string.player_play), titles()[1])
    assertFalse(pip()!!.isAutoEnterEnabled)
    phone.page("setVideoRect", """{"x":0,"y":80,"width":320,"height":180,"visible":false}""")
    phone.waitSeconds(1.0)
    // A hidden video rect removes the source hint.
    assertNull(pip()!!.sourceRectHint)
    phone.page("stop", "")
    assertFalse(pip()!!.isAutoEnterEnabled)
    // Stop keeps auto-enter off and hides the video box.
    assertEquals(View.GONE, (Phone.field(phone.activity, "videoBox") as View).visibility)
  }
}
