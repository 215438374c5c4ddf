/*
 * Pins the update decisions of UpdatePolicy as plain functions over flags and numbers, with no
 * Android state involved. One test covers the startup gate, one the ranked reasons a download
 * waits, one the background choice between a silent install, deferral, notification and a prompt,
 * and one the check timing. Each case sets one input against a baseline that passes, so the test
 * shows which reason outranks which.
 */
package club.calvavel.android.update

import club.calvavel.android.update.UpdatePolicy.BgAction
import club.calvavel.android.update.UpdatePolicy.Block
import club.calvavel.android.update.UpdatePolicy.CheckState
import club.calvavel.android.update.UpdatePolicy.OfferKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The gate, the download's waits, the background decision and the check rhythm. */
@RunWith(RobolectricTestRunner::class)
class UpdatePolicyTest {
  @Test
  fun gateBlocksOnlyMandatoryAndBelowMinVersion() {
    // Below the minimum version, the gate blocks for manual update in every check state, even with
    // the last flag false. NONE, OPTIONAL and NEEDS_ANDROID never block, even with it true.
    for (c in CheckState.values()) {
      assertEquals(Block.MANUAL, UpdatePolicy.gate(c, OfferKind.BELOW_MIN, false))
      for (k in listOf(OfferKind.NONE, OfferKind.OPTIONAL, OfferKind.NEEDS_ANDROID))
        assertEquals(Block.NONE, UpdatePolicy.gate(c, k, true))
    }
    assertEquals(Block.UPDATE, UpdatePolicy.gate(CheckState.PENDING, OfferKind.MANDATORY, false))
    assertEquals(Block.UPDATE, UpdatePolicy.gate(CheckState.OK, OfferKind.MANDATORY, false))
    // A failed check lets a mandatory offer through unless the third argument is true.
    assertEquals(Block.NONE, UpdatePolicy.gate(CheckState.FAILED, OfferKind.MANDATORY, false))
    assertEquals(Block.UPDATE, UpdatePolicy.gate(CheckState.FAILED, OfferKind.MANDATORY, true))
  }

  /**
   * The defaults are a foreground app, not playing, on Wi-Fi, with 10 free against 1 needed, so
   * w() waits for nothing and each case changes only what it tests.
   */
  private fun w(
    fg: Boolean = true, bg: Boolean = false, playing: Boolean = false, net: String = "wifi", transfer: Boolean = true,
    mobileOk: Boolean = false, power: Boolean = false, waiting: Boolean = false, free: Long = 10, need: Long = 1,
    retry: Boolean = false, blocked: Boolean = false,
  ) = UpdatePolicy.waitReason(fg, bg, playing, net, transfer, mobileOk, power, waiting, free, need, retry, blocked)

  @Test
  fun downloadWaitsInTheChainsOrder() {
    assertEquals(Wait.NONE, w())
    assertEquals(Wait.NONE, w(fg = false, bg = true))
    // A block outranks every other wait, including a missing network and playback.
    assertEquals(Wait.RETRY, w(blocked = true, net = "none", playing = true))
    // When the app is neither in the foreground nor allowed in the background, that wait comes
    // before playback.
    assertEquals(Wait.BACKGROUND, w(fg = false, playing = true))
    assertEquals(Wait.PLAYBACK, w(playing = true, net = "none"))
    // A missing network outranks power saving, and a metered one does too unless transfer or
    // mobileOk is set.
    assertEquals(Wait.NETWORK, w(net = "none", transfer = false, power = true))
    assertEquals(Wait.METERED, w(net = "metered", transfer = false, power = true))
    assertEquals(Wait.NONE, w(net = "metered", transfer = false, mobileOk = true))
    assertEquals(Wait.NONE, w(net = "metered", transfer = true))
    assertEquals(Wait.POWER, w(power = true, free = 0))
    // waiting lifts the power wait.
    assertEquals(Wait.NONE, w(power = true, waiting = true))
    // Storage (0 free against 1 needed) is reported before a pending retry.
    assertEquals(Wait.STORAGE, w(free = 0, retry = true))
    assertEquals(Wait.RETRY, w(retry = true))
  }

  @Test
  fun backgroundInstallsSilentlyOnlyWhereTheSystemAllowsAndNobodyUsesTheApp() {
    // The baseline can install silently. The accepted pairs 35/33, 34/31 and 31/29 and the
    // failures at 35/32 and sdk 30 show that the accepted targetSdk depends on sdk.
    val f = UpdatePolicy.InstallFacts(35, 33, true, false, false)
    assertTrue(UpdatePolicy.silentPossible(f))
    assertTrue(UpdatePolicy.silentPossible(f.copy(sdk = 34, targetSdk = 31)))
    assertTrue(UpdatePolicy.silentPossible(f.copy(sdk = 31, targetSdk = 29)))
    assertFalse(UpdatePolicy.silentPossible(f.copy(targetSdk = 32)))
    assertFalse(UpdatePolicy.silentPossible(f.copy(sdk = 30)))
    assertFalse(UpdatePolicy.silentPossible(f.copy(canRequestInstalls = false)))
    assertFalse(UpdatePolicy.silentPossible(f.copy(otherUpdateOwner = true)))
    assertFalse(UpdatePolicy.silentPossible(f.copy(silentRefusedBefore = true)))
    // An idle app: nothing open, visible or alive, inactive for Long.MAX_VALUE ms, with
    // notifications allowed.
    val idle = UpdatePolicy.AppNow(false, false, false, Long.MAX_VALUE, true)
    assertEquals(BgAction.INSTALL_SILENTLY, UpdatePolicy.backgroundAction(f, idle))
    // Playback defers even where a silent install is possible.
    assertEquals(BgAction.DEFER_PLAYING, UpdatePolicy.backgroundAction(f, idle.copy(playbackOpen = true, visible = true)))
    assertEquals(BgAction.DEFER_IN_APP, UpdatePolicy.backgroundAction(f.copy(sdk = 30), idle.copy(visible = true)))
    assertEquals(BgAction.NOTIFY, UpdatePolicy.backgroundAction(f.copy(sdk = 30), idle))
    // Without silent install, a visible app defers, an invisible one notifies, and a prompt at the
    // next start replaces the notification when notifications are off.
    assertEquals(BgAction.PROMPT_AT_START, UpdatePolicy.backgroundAction(f.copy(sdk = 30), idle.copy(notificationsAllowed = false)))
    // A live activity defers until 300_000 ms (five minutes) have passed, and the limit is
    // inclusive.
    assertEquals(BgAction.DEFER_RECENT, UpdatePolicy.backgroundAction(f, idle.copy(activityAlive = true, sinceActiveMs = 299_999)))
    assertEquals(BgAction.INSTALL_SILENTLY, UpdatePolicy.backgroundAction(f, idle.copy(activityAlive = true, sinceActiveMs = 300_000)))
  }

  @Test
  fun checksFollowTheirRhythm() {
    val h = 60 * 60_000L
    // With the first argument true, streaks 1 to 3 wait 30 minutes and streak 4 waits 6 hours.
    for (streak in 1..3) assertEquals(30 * 60_000L, UpdatePolicy.nextCheckDelay(true, streak, 0))
    assertEquals(6 * h, UpdatePolicy.nextCheckDelay(true, 4, 0))
    // Otherwise the delay is 6 hours plus the third argument. A positive offset is limited to 30
    // minutes (45 minutes adds 30), and a negative one counts in full.
    assertEquals(6 * h + 30 * 60_000L, UpdatePolicy.nextCheckDelay(false, 0, 45 * 60_000L))
    assertEquals(6 * h - 10 * 60_000L, UpdatePolicy.nextCheckDelay(false, 0, -10 * 60_000L))
    // A zero second argument, or one above the first, is due. With 1000 and 500, a third argument
    // of 1000 is due and 1001 is not.
    assertTrue(UpdatePolicy.checkDue(1000, 0, 5000))
    assertTrue(UpdatePolicy.checkDue(1000, 2000, 5000))
    assertTrue(UpdatePolicy.checkDue(1000, 500, 1000))
    assertFalse(UpdatePolicy.checkDue(1000, 500, 1001))
  }
}
