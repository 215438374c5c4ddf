/*
 * Runs the update flows end to end: the check and its scheduling, the optional update from the
 * bar, the mandatory update that blocks the site, the manual-only case, background jobs and the
 * broadcast receiver. Each test builds a Phone, sets up the update server, then launches or runs a
 * job. The shared helpers press debug actions and wait until the updater is idle, and read the
 * started activities, the bar, the forced view, the preferences and the notifications.
 */
package club.calvavel.android.update

import android.Manifest
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.PackageInstaller
import club.calvavel.android.BuildConfig
import club.calvavel.stubs.host.Phone
import club.calvavel.stubs.updateserver.UpdateServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Log lines under the "ahd-update" tag.
 */
internal fun logs() = ShadowLog.getLogsForTag("ahd-update").map { it.msg }
internal fun state() = Updater.current!!.state()
/**
 * Sends a debug update action, then waits up to 10 s for the updater to go idle, so the following
 * assertions see the finished result.
 */
internal fun Phone.press(action: String) { debug("update", mapOf("action" to action)); until({ !updaterBusy() }, 10.0) }
/**
 * Takes the next started activity's action; each call consumes one recorded start, so two calls in
 * a row read different ones.
 */
internal fun Phone.started(): String? = shadowOf(activity).nextStartedActivity?.action
internal fun Phone.bar() = Phone.field(activity, "updateBar") as UpdateBar
internal fun Phone.forced() = Phone.field(activity, "forceView") as ForceUpdateView
internal fun Phone.prefs() = app.getSharedPreferences(Updater.PREFS, 0)
internal fun Phone.notification(id: Int) =
  shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

/** The update jobs, each from its start as the app joins it, through the update server and installer stand-ins. */
@RunWith(RobolectricTestRunner::class)
class UpdateFlowTest {
  private val settings = "android.settings.MANAGE_UNKNOWN_APP_SOURCES"

  @Test
  fun updateCheckJudgesTheSignedManifestAndSchedulesTheNextCheck() {
    val phone = Phone()
    // Config with check-now on and a 2048 bytes-per-second cap, and a key of 32 bytes.
    val cfg = Updater.config(phone.app, 0L, true, 2048)!!
    assertEquals(BuildConfig.UPDATE_API, cfg.api)
    assertEquals(BuildConfig.UPDATE_CHANNEL, cfg.channel)
    assertTrue(cfg.publicKey.size == 32 && cfg.checkNow && cfg.maxBytesPerSec == 2048L)
    val server = phone.updateServer(false)
    phone.net("metered") // offered, not downloaded
    phone.launch()
    // The check sends arch, channel, version and versionCode in its query.
    assertTrue(server.requests()[0], server.requests()[0].contains("arch=armeabi-v7a&channel=stable&version=0.1.3&versionCode=103 -> 200"))
    assertEquals("0.1.4", state().manifest!!.version)
    assertEquals(Wait.METERED, state().wait)
    val p = phone.prefs()
    // The next check comes 330 to 390 minutes after the last one.
    assertTrue(p.getLong("nextCheck", 0) - p.getLong("lastCheck", 0) in 330 * 60_000L..390 * 60_000L)
    // Offline: the check fails cleanly, the offer stays, a retry comes in 30 min.
    server.stop()
    phone.net("none")
    phone.press("check")
    assertTrue(logs().any { it.startsWith("update: ERROR check: java.net.ConnectException") })
    // A failed check is retried 30 minutes later, give or take under a second.
    assertTrue(p.getLong("nextCheck", 0) - p.getLong("lastCheck", 0) in 30 * 60_000L..30 * 60_000L + 999)
    assertEquals(Updater.Phase.AVAILABLE, state().phase)
  }

  @Test
  fun optionalUpdateRunsFromTheBarToInstalled() {
    val phone = Phone()
    phone.updateServer(false)
    phone.net("metered")
    phone.launch()
    assertTrue(phone.bar().shown, phone.bar().shown.startsWith("available: "))
    // On a metered network the first press only asks about mobile data, and the second one
    // downloads.
    phone.press("primary") // update: asks about mobile data first
    assertTrue(state().askMobile)
    phone.press("primary") // download on mobile data; verified, then the install needs the permission
    assertEquals(Updater.Phase.PERMISSION, state().phase)
    // Without install permission the third press opens the settings screen.
    phone.press("primary")
    assertEquals(settings, phone.started())
    phone.allowInstalls()
    assertEquals(Updater.Phase.INSTALLING, state().phase)
    // A pending status makes the app start the system's install confirmation.
    phone.install("pending")
    assertEquals("android.content.pm.action.CONFIRM_INSTALL", phone.started())
    phone.install("success")
    assertEquals(Updater.Phase.IDLE, state().phase)
    assertTrue(logs().contains("update: installed (the system restarts the app)"))
  }

  @Test
  fun mandatoryUpdateBlocksTheSiteAndInstallsByItself() {
    val phone = Phone()
    phone.updateServer(true)
    phone.launch()
    // A mandatory update keeps the site from starting and first asks for the install permission.
    assertFalse(Phone.field(phone.activity, "siteStarted") as Boolean)
    assertTrue(phone.forced().shown, phone.forced().shown.startsWith("update permission: "))
    phone.press("force0") // settings
    assertEquals(settings, phone.started())
    phone.allowInstalls()
    // A failed install falls back to ready, and the same button tries again.
    phone.install("failure")
    assertTrue(phone.forced().shown, phone.forced().shown.startsWith("update ready: "))
    phone.press("force0") // update again
    phone.install("success")
    assertTrue(logs().contains("update: installed (the system restarts the app)"))
    // Back after the install finishes the activity.
    phone.back()
    assertTrue(phone.activity.isFinishing)
  }

  @Test
  fun belowMinVersionOffersOnlyTheDownloadSite() {
    val phone = Phone()
    val r = Phone.nextRelease()
    // A release that leaves the installed version below the minimum: the phase becomes MANUAL, and
    // the only button opens the download page for this platform and arch.
    phone.updateServer(UpdateServer.Release(r.apk(), "0.1.4", 104, false, "0.1.4", 26, ""), r.cert())
    phone.launch()
    assertEquals(Updater.Phase.MANUAL, state().phase)
    assertTrue(phone.forced().shown, phone.forced().shown.startsWith("manual manual: "))
    phone.press("force0")
    val open = shadowOf(phone.activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, open.action)
    assertTrue(open.dataString!!.endsWith("/api/desktop/latest?platform=android&arch=armeabi-v7a"))
  }

  @Test
  fun backgroundJobDownloadsAndNotifiesAndTheTapInstalls() {
    val phone = Phone()
    phone.updateServer(false)
    shadowOf(phone.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    // The periodic job downloads and posts the ready notification, whose tap intent then launches
    // the app.
    phone.runJob(UpdateJobs.PERIODIC)
    assertTrue(phone.until({ !phone.updaterBusy() && logs().contains("update: background job periodic finished") }, 10.0))
    val tap = shadowOf(phone.notification(UpdateReceiver.READY_NOTIFICATION_ID).contentIntent).savedIntent
    phone.launch(Intent(tap))
    // The launch keeps the periodic job scheduled, and the tap's request to install runs into the
    // missing permission.
    assertNotNull(phone.app.getSystemService(JobScheduler::class.java)!!.getPendingJob(UpdateJobs.PERIODIC))
    assertEquals(Updater.Phase.PERMISSION, state().phase) // the tap asked to install
    phone.allowInstalls()
    assertEquals(Updater.Phase.INSTALLING, state().phase)
    phone.install("success")
  }

  @Test
  fun backgroundInstallIsSilentUntilTheSystemWantsTheViewer() {
    val phone = Phone()
    phone.updateServer(false)
    shadowOf(phone.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    // With install permission granted, the background job opens install session 1 by itself.
    shadowOf(phone.app.packageManager).setCanRequestPackageInstalls(true)
    phone.runJob(UpdateJobs.PERIODIC)
    phone.until({ !phone.updaterBusy() }, 10.0)
    assertTrue(logs().any { it.startsWith("update: install: session 1 for 0.1.4 (background)") })
    // A pending status means the system wants its own screen, so the session is abandoned and the
    // update falls back to READY with a notification.
    phone.install("pending")
    assertTrue(logs().contains("update: install: session 1 abandoned"))
    assertEquals(Updater.Phase.READY, state().phase)
    assertNotNull(phone.notification(UpdateReceiver.READY_NOTIFICATION_ID))
  }

  @Test
  fun receiverHandlesStatusBootAndTheReplacedPackage() {
    val phone = Phone()
    shadowOf(phone.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val pkg = phone.app.packageName
    // A session's status reaches a process without an updater: the ready notification.
    phone.app.sendBroadcast(Intent(UpdateReceiver.ACTION_STATUS).setPackage(pkg).putExtra("version", "0.1.4")
      .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION))
    phone.settle()
    assertNotNull(phone.notification(UpdateReceiver.READY_NOTIFICATION_ID))
    // Boot completion schedules the periodic job again.
    phone.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    phone.settle()
    assertNotNull(phone.app.getSystemService(JobScheduler::class.java)!!.getPendingJob(UpdateJobs.PERIODIC))
    // Replaced by the updater's install: "open again", then the note shows once.
    val server = phone.updateServer(false)
    // The stored installing version matches the replacing package, so the replacement counts as
    // the updater's install.
    phone.prefs().edit().putString("manifest", server.manifestText()).putString("signature", server.signatureBase64())
      .putString(Updater.K_INSTALLING, "0.1.4").commit()
    phone.packageReplaced("0.1.4", 104)
    assertTrue(phone.notification(UpdateReceiver.NOTIFICATION_ID).extras.getString("android.title")!!.contains("0.1.4"))
    phone.launch()
    assertTrue(phone.bar().shown, phone.bar().shown.startsWith("idle: "))
    // The note on the bar is gone after 7 s and does not return in a fresh process.
    phone.waitSeconds(7.0)
    assertEquals("", phone.bar().shown)
    phone.quit()
    phone.freshProcess()
    phone.launch()
    assertEquals("", phone.bar().shown)
  }
}
