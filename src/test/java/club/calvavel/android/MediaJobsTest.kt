/*
 * End-to-end checks of the playback jobs around the page: picture-in-picture, the media session
 * and foreground service, the idle stop, the network policy, the power and heat constraint, and
 * the notification permission. playing() launches, commits a site load, sends play and a visible
 * video rect, and then waits a second, so that each test starts from running playback. Events sent
 * to the page are read back from phone.toPage as JSON strings. The @After hook quits the phone
 * whenever one was created.
 */
package club.calvavel.android

import android.Manifest
import android.app.AlarmManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.pm.ServiceInfo
import android.media.MediaMetadata
import android.media.session.PlaybackState
import android.os.PowerManager
import android.view.KeyEvent
import android.view.View
import club.calvavel.stubs.host.Phone
import club.calvavel.stubs.host.ShadowHostMediaSession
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
import org.robolectric.shadows.ShadowPowerManager

/** Picture-in-picture, the media session, the idle stop, the network policy, power and the notifications. */
@RunWith(RobolectricTestRunner::class)
class MediaJobsTest {
  /**
   * Set by playing(); quit() checks isInitialized so that a test which never launched skips it.
   */
  private lateinit var phone: Phone

  private fun logs() = ShadowLog.getLogsForTag("ahd").map { it.msg }

  private fun playing(): Phone {
    phone = Phone().launch()
    phone.web("committed", "https://videosite.example/")
    phone.page("play", """{"animeId":42,"episode":3,"title":"X"}""")
    phone.page("setVideoRect", """{"x":0,"y":80,"width":320,"height":180,"visible":true}""")
    phone.waitSeconds(1.0)
    return phone
  }

  /** The last "network" event the page heard. */
  private fun netEvent() = JSONObject(phone.toPage.last { it.contains("\"network\",\"network\"") })
    .getJSONArray("args").getJSONObject(0)

  @After fun quit() { if (::phone.isInitialized) phone.quit() }

  @Test
  fun pictureInPictureFromItsButtonTheBackKeyAndLeaving() {
    playing()
    (Phone.field(Phone.field(phone.activity, "overlay"), "pipBtn") as View).performClick()
    // Entering PiP is posted, so the looper has to run before the state can be read.
    phone.settle()
    assertTrue(phone.activity.pip)
    // While in PiP the web view is hidden and only the video is shown.
    assertEquals(View.INVISIBLE, phone.webView().visibility)
    phone.pip(false) // expanded again: the page is back, playback goes on
    phone.waitSeconds(1.5)
    assertEquals(View.VISIBLE, phone.webView().visibility)
    assertFalse(phone.bridge().isCovered || phone.bridge().isPaused)
    // Back while playing enters PiP again instead of leaving.
    phone.back()
    assertTrue(phone.activity.pip)
    phone.pipClosed()
    phone.waitSeconds(1.5)
    // Closing the PiP window pauses playback after a short wait.
    assertTrue(phone.bridge().isPaused)
    phone.foreground()
    phone.mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY)
    phone.background() // playing: the system enters PiP by itself
    assertTrue(phone.activity.pip)
  }

  @Test
  fun mediaSessionNotificationAndServiceFollowPlayback() {
    playing()
    val session = ShadowHostMediaSession.active
    assertEquals("X", session.metadata.getString(MediaMetadata.METADATA_KEY_TITLE))
    // 1440_000 ms is 24 minutes; the page's play call carried no duration.
    assertEquals(1440_000L, session.metadata.getLong(MediaMetadata.METADATA_KEY_DURATION))
    assertEquals(PlaybackState.STATE_PLAYING, session.state.state)
    val service = phone.playbackService()!!
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service.foregroundServiceType)
    val wake = ShadowPowerManager.getLatestWakeLock()
    // The wake lock is held while playing, and the pause below must release it.
    assertTrue(wake.isHeld)
    // actions[1] is the middle button of the foreground notification.
    shadowOf(service).lastForegroundNotification.actions[1].actionIntent.send() // pause button
    phone.settle()
    assertTrue(phone.bridge().isPaused)
    assertEquals(PlaybackState.STATE_PAUSED, session.state.state)
    assertFalse(wake.isHeld)
    phone.mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
    phone.waitSeconds(1.0)
    assertFalse(phone.bridge().isPaused)
    // A lasting loss of audio focus pauses at once, with no wait.
    phone.audioFocus(android.media.AudioManager.AUDIOFOCUS_LOSS)
    assertTrue(phone.bridge().isPaused)
    phone.mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT)
    // The next-track key moves from episode 3 to 4.
    assertEquals(4, phone.bridge().episodeNumber)
    // Swiping the task away closes playback and ends the service.
    service.onTaskRemoved(null)
    phone.settle()
    assertFalse(phone.bridge().isPlaying())
    assertNull(phone.playbackService())
  }

  @Test
  fun pausedInTheBackgroundForTenMinutesStopsPlayback() {
    playing()
    phone.mediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE)
    phone.background()
    phone.waitSeconds(1.0)
    // Pausing in the background schedules an elapsed-realtime wakeup alarm, so the stop can fire
    // even while the device sleeps.
    val alarm = shadowOf(phone.app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
    assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
    // At 600 s in total, playback still runs; 1.5 s later it has closed, with background-idle
    // given as the reason to the page.
    phone.waitSeconds(599.0)
    assertTrue(phone.bridge().isPlaying())
    phone.waitSeconds(1.5)
    assertFalse(phone.bridge().isPlaying())
    assertTrue(logs().contains("background: idle alarm"))
    assertTrue(phone.toPage.last { it.contains("\"closed\"") }.contains("background-idle"))
  }

  @Test
  fun networkPolicyIsFollowedStoredAndSent() {
    playing()
    val overlay = Phone.field(phone.activity, "overlay") as PlayerOverlay
    phone.net("metered")
    // Without consent, a metered network blocks transfer and the network notice appears.
    assertFalse(netEvent().getBoolean("transferAllowed"))
    assertEquals("network", overlay.noticeShown())
    (Phone.field(overlay, "noticeAction") as View).performClick() // "continue on mobile data"
    phone.settle()
    // Consent from the notice lasts only for this session, which the page sees as
    // mobileDataThisSession.
    assertTrue(netEvent().getBoolean("transferAllowed"))
    assertTrue(netEvent().getBoolean("mobileDataThisSession"))
    // Losing the network shows the notice again despite that consent; on wifi the notice clears to
    // "".
    phone.net("none")
    assertEquals("none", netEvent().getString("network"))
    assertEquals("network", overlay.noticeShown())
    phone.net("wifi")
    assertEquals("", overlay.noticeShown())
    phone.page("setNetworkPolicy", """{"allowMobileData":true}""")
    assertTrue(phone.activity.getSharedPreferences("settings", 0).getBoolean("allowMobileData", false))
    // Storing allowMobileData leaves exactly one pending job, and its network type is ANY.
    val job = phone.app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
    assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)
  }

  @Test
  fun powerSaverAndHeatMakePlaybackConstrained() {
    playing()
    val overlay = Phone.field(phone.activity, "overlay") as PlayerOverlay
    phone.powerSave(true)
    // Power saver takes effect only after about 3 s (see MediaRulesTest), so the test waits that
    // long.
    phone.waitSeconds(3.0)
    assertTrue(netEvent().getBoolean("constrained"))
    assertEquals("power", overlay.noticeShown())
    phone.thermal(PowerManager.THERMAL_STATUS_CRITICAL)
    phone.powerSave(false)
    phone.waitSeconds(31.0) // still hot: stays constrained, the notice is not shown again
    assertTrue(netEvent().getBoolean("constrained"))
    // Critical heat keeps playback constrained after the saver is switched off, and the power
    // notice is logged only once.
    assertEquals(1, logs().count { it.startsWith("controls: notice power \"") })
    phone.thermal(PowerManager.THERMAL_STATUS_NONE)
    // Release comes after 30 s of no saver and no heat.
    phone.waitSeconds(30.0)
    assertFalse(netEvent().getBoolean("constrained"))
  }

  @Test
  fun notificationPermissionAskedOnceWhenPlaybackFirstStarts() {
    playing()
    val asked = shadowOf(phone.activity).lastRequestedPermission
    // The first start of playback asks for POST_NOTIFICATIONS only.
    assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
    phone.permission(false)
    assertTrue(logs().any { it.startsWith("notifications: denied") })
    phone.page("stop", "")
    phone.page("play", """{"animeId":42,"episode":4}""")
    assertTrue(phone.bridge().isPlaying())
    // After a denial, a new play still works and the permission is not asked for again.
    assertEquals(1, logs().count { it == "notifications: asking for POST_NOTIFICATIONS" })
  }
}
