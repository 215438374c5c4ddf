/*
 * Checks the rules behind the playback code: which callers and arguments the bridge answers, when
 * play is refused, when holes hide the video, when slow decoding is reported, and how seeks are
 * clamped. It also covers how track lists are parsed and how times are formatted. page() takes
 * either the default caller or an explicit origin and main-frame flag.
 */
package club.calvavel.android

import android.view.View
import club.calvavel.stubs.host.Phone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PlaybackRulesTest {
  /**
   * The first reply to the given request id, or null when none was sent.
   */
  private fun Phone.reply(id: Int): JSONObject? = toPage.map { JSONObject(it) }
      .firstOrNull { it.getString("signal") == "reply" && it.getJSONArray("args").getInt(0) == id }
      ?.getJSONArray("args")?.getJSONObject(1)
  private fun Phone.play() = page("play", """{"animeId":42,"episode":3,"title":"X"}""")

  @Test
  fun bridgeRefusesOtherOriginsAndBadArguments() {
    val phone = Phone().launch()
    // Pairs of origin and main-frame flag. A foreign origin, plain http, a look-alike domain and
    // the right origin from a subframe get no reply at all, which is why toPage stays empty.
    for ((origin, main) in listOf("https://evil.example" to true, "http://videosite.example" to true,
        "https://notvideosite.example" to true, "https://videosite.example" to false)) {
      phone.page(origin, main, "getNetworkPolicy", "")
    }
    assertTrue(phone.toPage.isEmpty())
    // A subdomain of the site, calling from the main frame, is answered.
    assertTrue(phone.reply(phone.page("https://m.videosite.example", true, "getNetworkPolicy", ""))!!.getBoolean("ok"))
    // A string "true", a missing key and a bare boolean are all refused as bad arguments.
    for (bad in listOf("""{"allowMobileData":"true"}""", """{}""", "true")) {
      assertEquals("bad-arguments", phone.reply(phone.page("setNetworkPolicy", bad))!!.getString("reason"))
    }
    // Only https URLs on the site's own domain are opened; a domain that merely starts with the
    // site's name is refused, and so is text that is not a URL.
    for (url in listOf("https://evil.example/", "http://videosite.example/", "https://videosite.example.evil.example/", "not a url")) {
      assertEquals("url-not-allowed", phone.reply(phone.page("openExternal", JSONObject.quote(url)))!!.getString("reason"))
    }
    assertEquals("bad-arguments", phone.reply(phone.page("play", """{"animeId":0,"episode":3}"""))!!.getString("reason"))
    // The network states in order: metered is refused until mobile data is allowed, and no network
    // at all is reported as offline.
    phone.net("metered")
    assertEquals("metered-network", phone.reply(phone.play())!!.getString("reason"))
    phone.net("none")
    assertEquals("offline", phone.reply(phone.play())!!.getString("reason"))
    phone.net("metered")
    phone.page("setNetworkPolicy", """{"allowMobileData":true}""")
    assertTrue(phone.reply(phone.play())!!.getBoolean("ok"))
    // A player library that failed to load answers a play as unavailable.
    ReflectionHelpers.setStaticField(NativePlayer::class.java, "loaded", false)
    try {
      assertEquals("unavailable", phone.reply(phone.play())!!.getString("reason"))
    } finally {
      // "loaded" is a static field shared by every test in the JVM, so it is restored even when
      // the assertion fails.
      ReflectionHelpers.setStaticField(NativePlayer::class.java, "loaded", true)
    }
  }

  @Test
  fun holesHideTheVideoFromTheirShareOfTheRect() {
    val phone = Phone().launch()
    phone.play()
    // Sends a video rect of w x 300 at the origin, 400 x 300 = 120000 px² by default, with the
    // given holes.
    fun rect(holes: String, w: Int = 400) {
      phone.page("setVideoRect", """{"x":0,"y":0,"width":$w,"height":300,"holes":[$holes]}""")
    }
    val shown = { Phone.field(phone.activity, "rectVisible") as Boolean }
    // This hole overlaps the rect only on x from 380 to 400: 20 x 100 = 2000 px², about 1.7 %, and
    // the video stays shown.
    rect("""{"x":380,"y":0,"width":100,"height":100}""")
    assertTrue(shown())
    // The second hole adds 100 x 60 = 6000 px², 8000 in all, about 6.7 %, and the video is hidden.
    rect("""{"x":380,"y":0,"width":100,"height":100},{"x":0,"y":0,"width":100,"height":60}""")
    assertFalse(shown())
    // A hole starting at x 500 lies wholly outside the 400 px rect, so the video shows again.
    rect("""{"x":500,"y":0,"width":100,"height":100}""")
    assertTrue(shown())
    // A rect only 1 px wide with no holes also hides the video.
    rect("", 1)
    assertFalse(shown())
  }

  @Test
  fun slowSoftwareDecodingIsReportedOnceAboveTheRate() {
    val phone = Phone().launch()
    phone.play()
    // Feeds a status message straight to the bridge with a running dropped-frame count and a
    // decoder name.
    fun status(drops: Int, hwdec: String = "no") = phone.bridge().onNativeMessage(
        """{"type":"status","hwdec":"$hwdec","pause":false,"droppedFrames":$drops,"decoderDrops":0}""".toByteArray())
    fun slow() = phone.toPage.count { it.contains("decoder-slow") }
    status(0); phone.settle()
    // Thirty drops under hardware decoding are not reported, and the software report straight
    // after, with no time elapsed, is not reported either.
    phone.waitSeconds(20.0); status(30, "mediacodec"); phone.settle()
    status(30); phone.settle()
    assertEquals(0, slow())
    // 80 - 30 = 50 frames dropped in 20 s is 150 a minute, above the rate, so exactly one report
    // is sent with that figure.
    phone.waitSeconds(20.0); status(80); phone.settle()
    assertEquals(1, slow())
    assertTrue(phone.toPage.last { it.contains("decoder-slow") }.contains("\"droppedPerMinute\":150"))
    // 420 more drops in 20 s would be 1260 a minute, yet no second report follows.
    phone.waitSeconds(20.0); status(500); phone.settle()
    assertEquals(1, slow())
  }

  @Test
  fun seeksAreClampedToTheStream() {
    val phone = Phone().launch()
    phone.play()
    val o = Phone.field(phone.activity, "overlay") as PlayerOverlay
    // 5000 s is clamped to 1439 s, near the end of the stream, and a negative target to 0.
    o.seekTo(5000.0, "test"); phone.settle()
    assertEquals(1439.0, NativePlayer.nativeSnapshot()!![0], 0.2)
    o.seekTo(-5.0, "test"); phone.settle()
    assertEquals(0.0, NativePlayer.nativeSnapshot()!![0], 0.2)
    // Two relative seeks add up to 20 s, so the second one counts from the target of the first
    // even before settling.
    o.seekBy(10.0, "test"); o.seekBy(10.0, "test"); phone.settle()
    assertEquals(20.0, NativePlayer.nativeSnapshot()!![0], 0.2)
  }

  @Test
  fun trackSheetParsesDubsAndSubtitles() {
    val res = Phone().launch().activity.strings()
    // Dub positions are 1-based among all entries. A non-object entry such as 7 is skipped, and an
    // empty object at position 3 gets the numbered label with 3. A subtitle without an id gets 0,
    // and one without a label is named after its id.
    val (dubs, subs) = TrackSheet.parse(JSONObject("""{"dubs":[{"label":"A","active":true},7,{}],
        "subtitles":[{"id":4,"label":"S"},{"id":9,"active":true},{"label":"x"}]}"""), res)
    assertEquals(listOf(TrackSheet.Track(1, "A", true), TrackSheet.Track(3, res.getString(R.string.player_track_n, 3), false)), dubs)
    assertEquals(listOf(4, 9, 0), subs.map { it.id })
    assertEquals(res.getString(R.string.player_track_n, 9), subs[1].label)
    assertTrue(subs[1].selected && !subs[0].selected)
    // A null track object gives two empty lists.
    assertTrue(TrackSheet.parse(null, res).let { it.first.isEmpty() && it.second.isEmpty() })
  }

  @Test
  fun timesAreFormattedForTheDuration() {
    // Negative times show as 0:00 and fractions are dropped: 65.9 s is 1:05. Hours appear once
    // either the duration (3700) or the time (3600) reaches an hour, giving 0:01:05 and 1:00:00.
    assertEquals("0:00", PlayerOverlay.fmt(-3.0, 100.0))
    assertEquals("1:05", PlayerOverlay.fmt(65.9, 1440.0))
    assertEquals("0:01:05", PlayerOverlay.fmt(65.0, 3700.0))
    assertEquals("1:00:00", PlayerOverlay.fmt(3600.0, 100.0))
    assertEquals("23:59", PlayerOverlay.fmt(1439.0, 1440.0))
  }
}
